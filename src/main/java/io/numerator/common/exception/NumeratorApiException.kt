/*
 * Pairs server error data with request tracing; its message renders both through their toString
 * output in a JSON-like layout.
 */
package io.numerator.common.exception

import io.numerator.entities.ServerErrorData

class NumeratorApiException(
    val data: ServerErrorData,
    private val info: HttpInfoTracing
) : Exception() {

    override val message: String
        get() {
            return """{
        | "info" : "$info",
        | "dataError" : "$data"
        |}
      """.trimMargin()
        }
}
