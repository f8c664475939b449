/*
 * Nullable error fields shared by server errors, which NumeratorAPIError implements.
 */
package io.numerator.entities

interface ServerErrorData {
    val message: String?
    val httpStatus: Int?
    val errorCode: String?
    val localizedMessage: String?
}
