/*
 * Stand-in for Timber (timber.log), a logging library served only as an Android archive that
 * writes through android.util.Log, so it can't run on the JVM. Only the member the client calls:
 * errors go to standard error.
 */
package timber.log

object Timber {
    fun e(t: Throwable) = System.err.println("E/Timber: ${t.stackTraceToString()}")
}
