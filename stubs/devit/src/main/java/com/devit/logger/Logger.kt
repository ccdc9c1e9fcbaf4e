/*
 * Stand-in for the maker's logging library (com.devit.logger), which can't be had here.
 * Only the members the client calls: a tagged logger writing to standard output and error.
 */
package com.devit.logger

import kotlin.reflect.KClass

class Logger(private val tag: String) {

    enum class Level { DEBUG, INFO, WARN, ERROR }

    fun d(message: String) = log(Level.DEBUG, message)
    fun d(message: () -> String) = d(message())
    fun i(message: String) = log(Level.INFO, message)
    fun w(t: Throwable) = log(Level.WARN, t.stackTraceToString())
    fun e(message: () -> String) = log(Level.ERROR, message())

    private fun log(level: Level, message: String) {
        val stream = if (level >= Level.WARN) System.err else System.out
        stream.println("$level/$tag: $message")
    }

    companion object {
        fun with(type: KClass<*>) = Logger(type.simpleName ?: type.toString())
    }
}
