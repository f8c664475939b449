/*
 * Defines the version as numeric parts, a dotted name and a combined code.
 */
package io.numerator.configuration

object Configuration {
    const val majorVersion = 1
    const val minorVersion = 0
    const val patchVersion = 0

    const val versionName = "$majorVersion.$minorVersion.$patchVersion"
    /**
     * Weights are 100, 10 and 1, so 1.0.0 gives 100 + 0 + 0 = 100.
     */
    const val versionCode = (majorVersion * 100) + (minorVersion * 10) + patchVersion
}
