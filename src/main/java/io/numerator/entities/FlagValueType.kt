/*
 * Lists four flag value kinds, matching the four typed fields of VariationValue.
 */
package io.numerator.entities

enum class FlagValueType {
    BOOLEAN, STRING, LONG, DOUBLE
}
