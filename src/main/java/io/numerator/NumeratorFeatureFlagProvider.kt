/*
 * Serves typed feature-flag values (Boolean, String, Long, Double) by delegating every lookup to
 * one NMRTDataSource chosen at construction. The synchronous getters read through the data
 * source's polling lookups, and the suspend getters ask the data source's server evaluation with a
 * context map. Both resolve a fallback in the same order: the data source's value, then an entry
 * in defaultBackupSource, then the default given by the caller or by a function annotation.
 * Polling control, context and properties providers, and update callbacks and flows are passed
 * straight to the data source.
 */
package io.numerator

import io.numerator.common.exception.NumeratorException
import io.numerator.context.ContextProvider
import io.numerator.context.DefaultContextProvider
import io.numerator.datasource.DefaultNMRTDataSource
import io.numerator.datasource.NMRTDataSource
import io.numerator.entities.FeatureFlagVariationValue
import io.numerator.entities.FlagEvaluationDetail
import io.numerator.polling.PollingManager
import kotlin.reflect.KFunction
import kotlinx.coroutines.flow.SharedFlow

/**
 * Abstract, so callers subclass it, typically to declare annotated functions whose KFunction
 * references are then passed to the annotation-driven getters.
 */
abstract class NumeratorFeatureFlagProvider {

    /**
     * Set exactly once by whichever constructor runs; every public member delegates here.
     */
    private val dataSource: NMRTDataSource

    /**
     * Builds a DefaultNMRTDataSource from the config. When not given, each of the two providers
     * defaults to its own new DefaultContextProvider instance.
     */
    constructor(
        config: NumeratorConfig,
        contextProvider: ContextProvider = DefaultContextProvider(),
        propertiesProvider: ContextProvider = DefaultContextProvider()
    ) {
        this.dataSource = DefaultNMRTDataSource(config, contextProvider, propertiesProvider)
    }

    /**
     * Accepts a prebuilt data source, letting code inside the module inject one without going
     * through NumeratorConfig.
     */
    internal constructor(dataSource: NMRTDataSource) {
        this.dataSource = dataSource
    }

    /**
     * Read at runtime through reflection, so RUNTIME retention is required; with a weaker
     * retention the getters would not find it and would throw. The four annotations pair a flag
     * key with a compile-time default of one type.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class NumeratorBooleanFeatureFlag(val key: String, val default: Boolean)

    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class NumeratorStringFeatureFlag(val key: String, val default: String)

    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class NumeratorLongFeatureFlag(val key: String, val default: Long)

    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class NumeratorDoubleFeatureFlag(val key: String, val default: Double)

    // Local values that take precedence over the given defaults when the data source has no value
    private var defaultBackupSource: Map<String, FeatureFlagVariationValue> = emptyMap()

    /**
     * Replaces the whole map rather than merging, so keys missing from the new map lose their
     * backup value.
     */
    fun setDefaultBackupSource(source: Map<String, FeatureFlagVariationValue>) {
        this.defaultBackupSource = source
    }

    /**
     * Finds the first NumeratorBooleanFeatureFlag on the function and throws NumeratorException if
     * there is none, for example if only a String flag annotation is present.
     */
    fun getBooleanFeatureFlag(target: KFunction<*>): Boolean {
        val featureFlag =
            target.annotations.firstOrNull { it is NumeratorBooleanFeatureFlag } as? NumeratorBooleanFeatureFlag ?: throw NumeratorException("Feature flag incorrectly defined")
        // The backup entry counts only if it has a Boolean value. With key "k", annotation default
        // false and a backup entry whose booleanValue is true, defaultValue is true. If that entry
        // holds only a stringValue, booleanValue is null and defaultValue stays false.
        val defaultValue = defaultBackupSource[featureFlag.key]?.value?.booleanValue ?: featureFlag.default
        // A null result from the data source, or a flag with no Boolean value, falls back to
        // defaultValue; this method never returns null.
        return dataSource.pollingGetFeatureFlag(featureFlag.key)?.value?.booleanValue ?: defaultValue
    }

    /**
     * Same resolution as the annotation form, but the key and default come from the caller, so no
     * reflection is needed and nothing is thrown here.
     */
    fun getBooleanFeatureFlag(key: String, default: Boolean): Boolean {
        val defaultValue = defaultBackupSource[key]?.value?.booleanValue ?: default
        return dataSource.pollingGetFeatureFlag(key)?.value?.booleanValue ?: defaultValue
    }

    fun getStringFeatureFlag(target: KFunction<*>): String {
        val featureFlag =
            target.annotations.firstOrNull { it is NumeratorStringFeatureFlag } as? NumeratorStringFeatureFlag ?: throw NumeratorException("Feature flag incorrectly defined")
        val defaultValue = defaultBackupSource[featureFlag.key]?.value?.stringValue ?: featureFlag.default
        return dataSource.pollingGetFeatureFlag(featureFlag.key)?.value?.stringValue ?: defaultValue
    }

    fun getStringFeatureFlag(key: String, default: String): String {
        val defaultValue = defaultBackupSource[key]?.value?.stringValue ?: default
        return dataSource.pollingGetFeatureFlag(key)?.value?.stringValue ?: defaultValue
    }

    fun getLongFeatureFlag(target: KFunction<*>): Long {
        val featureFlag =
            target.annotations.firstOrNull { it is NumeratorLongFeatureFlag } as? NumeratorLongFeatureFlag ?: throw NumeratorException("Feature flag incorrectly defined")
        val defaultValue = defaultBackupSource[featureFlag.key]?.value?.longValue ?: featureFlag.default
        return dataSource.pollingGetFeatureFlag(featureFlag.key)?.value?.longValue ?: defaultValue
    }

    fun getLongFeatureFlag(key: String, default: Long): Long {
        val defaultValue = defaultBackupSource[key]?.value?.longValue ?: default
        return dataSource.pollingGetFeatureFlag(key)?.value?.longValue ?: defaultValue
    }

    fun getDoubleFeatureFlag(target: KFunction<*>): Double {
        val featureFlag =
            target.annotations.firstOrNull { it is NumeratorDoubleFeatureFlag } as? NumeratorDoubleFeatureFlag ?: throw NumeratorException("Feature flag incorrectly defined")
        val defaultValue = defaultBackupSource[featureFlag.key]?.value?.doubleValue ?: featureFlag.default
        return dataSource.pollingGetFeatureFlag(featureFlag.key)?.value?.doubleValue ?: defaultValue
    }

    fun getDoubleFeatureFlag(key: String, default: Double): Double {
        val defaultValue = defaultBackupSource[key]?.value?.doubleValue ?: default
        return dataSource.pollingGetFeatureFlag(key)?.value?.doubleValue ?: defaultValue
    }

    /**
     * Suspending variant that evaluates with a context map. It applies the same annotation lookup
     * and backup step, then gives the resolved default to the data source and also uses it if the
     * data source returns null.
     */
    suspend fun getBooleanFeatureFlag(
        target: KFunction<*>,
        context: Map<String, Any> = emptyMap(),
        useDefaultContext: Boolean = true
    ): Boolean {
        val featureFlag =
            target.annotations.firstOrNull { it is NumeratorBooleanFeatureFlag } as? NumeratorBooleanFeatureFlag ?: throw NumeratorException("Feature flag incorrectly defined")
        val defaultValue = defaultBackupSource[featureFlag.key]?.value?.booleanValue ?: featureFlag.default
        return dataSource.serverGetBooleanFeatureFlag(
            featureFlag.key,
            context,
            defaultValue,
            useDefaultContext
        ) ?: defaultValue
    }

    /**
     * Goes straight to the data source with the caller's default; unlike the value getters, it
     * does not consult defaultBackupSource.
     */
    suspend fun getBooleanFlagEvaluationDetail(
        key: String,
        default: Boolean,
        context: Map<String, Any> = emptyMap(),
        useDefaultContext: Boolean = true
    ): FlagEvaluationDetail<Boolean> {
        return dataSource.serverGetBooleanFlagEvaluationDetail(key, context, default, useDefaultContext)
    }

    /**
     * Same flow as the suspend Boolean getter, reading stringValue from the backup entry.
     */
    suspend fun getStringFeatureFlag(
        target: KFunction<*>,
        context: Map<String, Any> = emptyMap(),
        useDefaultContext: Boolean = true
    ): String {
        val featureFlag =
            target.annotations.firstOrNull { it is NumeratorStringFeatureFlag } as? NumeratorStringFeatureFlag ?: throw NumeratorException("Feature flag incorrectly defined")
        val defaultValue = defaultBackupSource[featureFlag.key]?.value?.stringValue ?: featureFlag.default
        return dataSource.serverGetStringFeatureFlag(
            featureFlag.key,
            context,
            defaultValue,
            useDefaultContext
        ) ?: defaultValue
    }

    suspend fun getStringFlagEvaluationDetail(
        key: String,
        default: String,
        context: Map<String, Any> = emptyMap(),
        useDefaultContext: Boolean = true
    ): FlagEvaluationDetail<String> {
        return dataSource.serverGetStringFlagEvaluationDetail(key, context, default, useDefaultContext)
    }

    /**
     * Same flow as the suspend Boolean getter, using longValue and the Long annotation.
     */
    suspend fun getLongFeatureFlag(
        target: KFunction<*>,
        context: Map<String, Any> = emptyMap(),
        useDefaultContext: Boolean = true
    ): Long {
        val featureFlag =
            target.annotations.firstOrNull { it is NumeratorLongFeatureFlag } as? NumeratorLongFeatureFlag ?: throw NumeratorException("Feature flag incorrectly defined")
        val defaultValue = defaultBackupSource[featureFlag.key]?.value?.longValue ?: featureFlag.default
        return dataSource.serverGetLongFeatureFlag(featureFlag.key, context, defaultValue, useDefaultContext) ?: defaultValue
    }

    suspend fun getLongFlagEvaluationDetail(
        key: String,
        default: Long,
        context: Map<String, Any> = emptyMap(),
        useDefaultContext: Boolean = true
    ): FlagEvaluationDetail<Long> {
        return dataSource.serverGetLongFlagEvaluationDetail(key, context, default, useDefaultContext)
    }

    /**
     * Same flow as the suspend Boolean getter, using doubleValue and the Double annotation.
     */
    suspend fun getDoubleFeatureFlag(
        target: KFunction<*>,
        context: Map<String, Any> = emptyMap(),
        useDefaultContext: Boolean = true
    ): Double {
        val featureFlag =
            target.annotations.firstOrNull { it is NumeratorDoubleFeatureFlag } as? NumeratorDoubleFeatureFlag ?: throw NumeratorException("Feature flag incorrectly defined")
        val defaultValue = defaultBackupSource[featureFlag.key]?.value?.doubleValue ?: featureFlag.default
        return dataSource.serverGetDoubleFeatureFlag(
            featureFlag.key,
            context,
            defaultValue,
            useDefaultContext
        ) ?: defaultValue
    }

    suspend fun getDoubleFlagEvaluationDetail(
        key: String,
        default: Double,
        context: Map<String, Any> = emptyMap(),
        useDefaultContext: Boolean = true
    ): FlagEvaluationDetail<Double> {
        return dataSource.serverGetDoubleFlagEvaluationDetail(key, context, default, useDefaultContext)
    }

    /**
     * Returns whatever list the data source's polling side holds; no backup values are merged in.
     */
    fun getFlags(): List<FeatureFlagVariationValue> {
        return dataSource.pollingGetFeatureFlags()
    }

    /**
     * Keyed form of getFlags; defaultBackupSource is not applied here either.
     */
    fun getFeatureFlagsMap(): Map<String, FeatureFlagVariationValue> {
        return dataSource.pollingGetFeatureFlagsMap()
    }

    /**
     * Reports the data source's polling state; start and stop below only forward to it.
     */
    fun isPolling(): Boolean {
        return dataSource.isPolling()
    }

    fun startPolling() {
        dataSource.startPolling()
    }

    fun stopPolling() {
        dataSource.stopPolling()
    }

    /**
     * Nullable because the data source may hold no context provider.
     */
    fun getContextProvider(): ContextProvider? {
        return dataSource.getContextProvider()
    }

    fun setContextProvider(context: ContextProvider) {
        dataSource.setContextProvider(context)
    }

    fun getPropertiesProvider(): ContextProvider? {
        return dataSource.getPropertiesProvider()
    }

    fun setPropertiesProvider(properties: ContextProvider) {
        dataSource.setPropertiesProvider(properties)
    }

    /**
     * Registers a callback with the data source; when it runs and on which thread is up to the
     * data source.
     */
    fun handleFlagUpdated(callback: () -> Unit) {
        dataSource.handleFlagUpdated(callback)
    }

    /**
     * Error counterpart of handleFlagUpdated, receiving the exception the data source reports.
     */
    fun handleFlagUpdatedError(callback: (Exception) -> Unit) {
        dataSource.handleFlagUpdatedError(callback)
    }

    /**
     * Flow-based alternative to the callbacks; null when the data source exposes no such flow.
     */
    fun updateFlagEvent(): SharedFlow<Unit>? {
        return dataSource.updateFlagEvent()
    }

    fun updateFlagErrorEvent(): SharedFlow<Exception>? {
        return dataSource.updateFlagErrorEvent()
    }

    /**
     * Internal hook to swap the polling manager inside the data source.
     */
    internal fun setPollingManager(pollingManager: PollingManager) {
        dataSource.setPollingManager(pollingManager)
    }

    /**
     * Internal hook to swap the NumeratorClient used by the data source.
     */
    internal fun setClient(clientManager: NumeratorClient) {
        dataSource.setClient(clientManager)
    }
}
