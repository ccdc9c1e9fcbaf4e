/*
 * Stand-in for kotlin-inject's runtime (its JVM artifact is not served here): the scoped-instance
 * cache that a generated component keeps, one value per key, built on the first get.
 */
package me.tatarka.inject.internal

class LazyMap {
    private val values = HashMap<String, Any?>()

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, init: () -> T): T = synchronized(values) {
        values.getOrPut(key, init) as T
    }
}
