/*
 * Stand-in for kotlin-inject's runtime (its JVM artifact is not served here): a component that
 * keeps its scoped instances.
 */
package me.tatarka.inject.internal

interface ScopedComponent {
    val _scoped: LazyMap
}
