/*
 * Ktor client plugin that adds an auth header, chosen by the configured LanteNixAuth variant, to
 * every request. The install block fills Config, prepare turns it into an AuthFeature, and install
 * registers a Render-phase interceptor that reads the stored auth each time.
 */
package com.lantenix.apiclient.base

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.client.request.header
import io.ktor.util.AttributeKey

class AuthFeature(
    internal val auth: LanteNixAuth
) {

    public companion object Feature : HttpClientPlugin<Config, AuthFeature> {

        override val key: AttributeKey<AuthFeature> = AttributeKey("AuthFeature")

        override fun prepare(block: Config.() -> Unit): AuthFeature =
            Config().apply(block).run { AuthFeature(auth!!) }

        override fun install(plugin: AuthFeature, scope: HttpClient) =
            scope.requestPipeline.intercept(HttpRequestPipeline.Phases.Render) {
                when (val auth = plugin.auth) {
                    is LanteNixAuth.Client -> auth.idToken?.let {
                        context.header(CLIENT_AUTH_HEADER, it)
                    }
                    is LanteNixAuth.Server -> context.header(SERVER_AUTH_HEADER, auth.authToken)
                    is LanteNixAuth.System -> context.header(SYSTEM_AUTH_HEADER, auth.authToken)
                }
            }
    }

    public class Config {
        public var auth: LanteNixAuth? = null
    }
}
