/*
 * Holds the fixed log and error texts used when fetching JSON fails, plus a builder that adds a
 * server response message to the unexpected-response text.
 */
package io.numerator.common

object NumeratorLogMessage {
    const val NOT_FOUND_ERROR = "The requested resource was not found. Please make sure your request is valid and try again."
    const val INVALID_BODY_ERROR = "Fetching JSON was successful but the HTTP response content was invalid."
    const val BAD_REQUEST_ERROR = "Unexpected error occurred while trying to fetch JSON. It is most likely due to a local network issue. Please make sure your request is valid and try again."
    const val INVALID_SDK_KEY_ERROR = "Your SDK Key seems to be wrong. You can find the valid SDK Key at https://dashboard.example/api-key"
    /**
     * The response message is appended after the colon exactly as given, with no trimming or
     * escaping.
     */
    fun getUnexpectedHttpResponse(responseMessage: String): String {
        return "Unexpected HTTP response was received while trying to fetch JSON: $responseMessage"
    }
}
