/*
 * Stand-in for the maker's environment-variable helper (com.devit.envvar): reads the process
 * environment.
 */
package com.devit.envvar

object EnvVar {
    operator fun get(name: String): String? = System.getenv(name)
}
