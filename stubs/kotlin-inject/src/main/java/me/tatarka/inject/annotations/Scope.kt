/*
 * Stand-in for kotlin-inject's runtime (its JVM artifact is not served here): the annotation only;
 * the component it marks is already generated in the tree.
 */
package me.tatarka.inject.annotations

annotation class Scope
