/*
 * Wraps each value of a parameter map in its matching AnyValue case, keeping the keys.
 */
package io.numerator.entities

internal fun convertMapToAnyValue(map: Map<String, Any>): Map<String, AnyValue> {
    return map.mapValues {
        // Only String, Int, Boolean and Long are accepted; any other type, such as Double, throws
        // IllegalArgumentException naming its class.
        when(val value = it.value) {
            is String -> AnyValue.StringValue(value)
            is Int -> AnyValue.IntValue(value)
            is Boolean -> AnyValue.BooleanValue(value)
            is Long -> AnyValue.LongValue(value)
            else -> throw IllegalArgumentException("Parameter: Unsupported type: " + value::class)
        }
    }
}
