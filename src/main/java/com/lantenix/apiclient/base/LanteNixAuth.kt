/*
 * Models three kinds of API credentials, each with an HTTP timeout. Client holds a mutable id
 * token, while Server and System read theirs from environment variables, using fixed defaults and
 * printing a notice when unset.
 */
package com.lantenix.apiclient.base

import com.devit.envvar.EnvVar
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The timeout here sets the Apollo HTTP engine timeout in LanteNixClientCoreComponent.
 */
sealed class LanteNixAuth(val timeout: Duration) {
    /**
     * Volatile so a token written on one thread is seen by readers on others; it stays null until
     * set.
     */
    data class Client(
        @Volatile var idToken: String? = null,
    ) : LanteNixAuth(timeout = 20.seconds)

    /**
     * The default is evaluated on each construction without a token, so the lookup and notice
     * repeat every time.
     */
    class Server(
        val authToken: String = EnvVar["SERVER_TO_SERVER_AUTH_TOKEN"]
            ?: "server-auth-token".also { println("Environment variable SERVER_TO_SERVER_AUTH_TOKEN wasn't set, so using default value.") },
        timeout: Duration = 20.seconds,
    ) : LanteNixAuth(timeout)

    class System(
        val authToken: String = EnvVar["SUPER_ADMIN_AUTH_TOKEN"]
            ?: "system-auth-token".also { println("Environment variable SUPER_ADMIN_AUTH_TOKEN wasn't set, so using default value.") },
        timeout: Duration = 20.seconds,
    ) : LanteNixAuth(timeout)
}
