/*
 * Holds mutable process-wide settings: the HTTP status range treated as success and the default
 * coroutine scope for response adapters.
 */
package io.numerator.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object NumeratorServiceInitializer {

    /**
     * HTTP success
     */
    var successCodeRange: IntRange = (200 until 300)

    /**
     * Numerator CoroutineScope
     */
    var numeratorScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
