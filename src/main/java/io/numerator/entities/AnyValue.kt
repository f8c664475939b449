package io.numerator.entities

import kotlinx.serialization.Serializable

/**
 * Being sealed, kotlinx.serialization encodes it polymorphically, recording which of the four
 * subclasses was written so decoding restores that same subclass.
 */
@Serializable
internal sealed class AnyValue {
    @Serializable
    data class BooleanValue(val value: Boolean) : AnyValue()
    @Serializable
    data class IntValue(val value: Int) : AnyValue()
    @Serializable
    data class LongValue(val value: Long) : AnyValue()
    @Serializable
    data class StringValue(val value: String) : AnyValue()
}
