/*
 * Contract for a mutable, string-keyed store of values that is read back as a map.
 */
package io.numerator.context

interface ContextProvider {
    fun set(key: String, value: Any)
    fun unset(conditionKey: String)
    fun clear()
    fun context(): Map<String, Any>
}
