/*
 * Gives a page of results as a count plus the list of items.
 */
package io.numerator.entities

interface PageableResponse<T> {
    val count: Int
    val data: List<T>
}
