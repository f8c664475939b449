/*
 * Holds the settings a client is built from: API key, three timeouts, base URL and polling
 * settings. Timeout defaults come from NumeratorConstants read as seconds, so the constant 30
 * becomes a 30-second Duration. Callers either construct NumeratorConfig directly, which requires
 * apiKey and pollingConfig, or call newBuilder(), chain its setters and call build(), which copies
 * the Builder's fields into a new config. Only the Builder supplies a default
 * NumeratorPollingConfig.
 */
package io.numerator

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * apiKey, requestTimeout, readTimeout and baseUrl are var and stay changeable after construction;
 * writeTimeout and pollingConfig are fixed once built.
 */
public data class NumeratorConfig(
    var apiKey: String,
    var requestTimeout: Duration = NumeratorConstants.REQUEST_TIMEOUT.toDuration(DurationUnit.SECONDS),
    var readTimeout: Duration = NumeratorConstants.READ_TIMEOUT.toDuration(DurationUnit.SECONDS),
    val writeTimeout: Duration = NumeratorConstants.WRITE_TIMEOUT.toDuration(DurationUnit.SECONDS),
    var baseUrl: String = "https://api.featureflags.example",
    val pollingConfig: NumeratorPollingConfig,
) {
    public companion object {
        public fun newBuilder(): Builder = Builder()
    }

    public data class Builder(
        private var apiKey: String? = null,
        private var requestTimeout: Duration = NumeratorConstants.REQUEST_TIMEOUT.toDuration(DurationUnit.SECONDS),
        private var readTimeout: Duration = NumeratorConstants.READ_TIMEOUT.toDuration(DurationUnit.SECONDS),
        private var writeTimeout: Duration = NumeratorConstants.WRITE_TIMEOUT.toDuration(DurationUnit.SECONDS),
        private var baseUrl: String = "https://api.featureflags.example",
        private var pollingConfig: NumeratorPollingConfig = NumeratorPollingConfig(),
    ) {
        public fun apiKey(apiKey: String): Builder {
            this.apiKey = apiKey
            return this
        }

        public fun requestTimeout(requestTimeout: Duration): Builder {
            this.requestTimeout = requestTimeout
            return this
        }

        public fun readTimeout(readTimeout: Duration): Builder {
            this.readTimeout = readTimeout
            return this
        }

        public fun writeTimeout(writeTimeout: Duration): Builder {
            this.writeTimeout = writeTimeout
            return this
        }

        public fun baseUrl(baseUrl: String): Builder {
            this.baseUrl = baseUrl
            return this
        }

        public fun pollingConfig(pollingConfig: NumeratorPollingConfig): Builder {
            this.pollingConfig = pollingConfig
            return this
        }

        public fun build(): NumeratorConfig {
            // Throws IllegalStateException when apiKey was never set; every other field falls back
            // to its Builder default.
            val apiKey = checkNotNull(this.apiKey) { "You have to set client key in your NumeratorClientConfig" }
            return NumeratorConfig(apiKey, requestTimeout, readTimeout, writeTimeout, baseUrl, pollingConfig)
        }
    }
}
