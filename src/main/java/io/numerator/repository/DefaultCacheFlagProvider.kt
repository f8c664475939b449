package io.numerator.repository

import io.numerator.entities.FeatureFlagCollection
import java.util.concurrent.atomic.AtomicReference

/**
 * In-memory cache of the last polled flags. An AtomicReference keeps it safe across the polling
 * threads; it reads as an empty collection before the first write.
 */
internal class DefaultCacheFlagProvider {
    private val cache = AtomicReference(FeatureFlagCollection(emptyList()))

    fun read(): FeatureFlagCollection = cache.get()

    fun write(featureFlagCollection: FeatureFlagCollection) {
        cache.set(featureFlagCollection)
    }
}
