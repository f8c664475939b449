/*
 * Keeps context entries in a concurrent hash map, so set, unset and clear can be called from
 * several threads.
 */
package io.numerator.context

import java.util.concurrent.ConcurrentHashMap

class DefaultContextProvider : ContextProvider {
    private val context = ConcurrentHashMap<String, Any>()

    override fun set(key: String, value: Any) {
        context[key] = value
    }

    override fun unset(conditionKey: String) {
        context.remove(conditionKey)
    }

    override fun clear() {
        context.clear()
    }

    /**
     * Returns the live map, not a copy, so later set, unset or clear calls show through to anyone
     * holding it.
     */
    override fun context(): Map<String, Any> = context
}
