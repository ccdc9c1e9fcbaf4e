/*
 * Dependency-injection component whose @Provides getters build the shared Json, the Apollo GraphQL
 * client and the Ktor HttpClient from the implementer's server config and LanteNixAuth. The
 * implementer supplies adminOrError and setIdToken, and the properties expose them as function
 * values. setIdToken is passed to AuthInterceptor when an AuthManager is present.
 */
package com.lantenix.apiclient.base

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.network.http.DefaultHttpEngine
import com.apollographql.apollo.network.http.HttpNetworkTransport
import com.apollographql.apollo.network.http.LoggingInterceptor
import com.devit.checkin.server.ServerConfig
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json
import me.tatarka.inject.annotations.Provides

interface LanteNixClientCoreComponent {
    val setIdToken: (String) -> Unit
        @Provides get() = this::setIdToken

    val adminOrError: () -> Boolean
        @Provides get() = this::adminOrError

    val authManager: AuthManager?
    val serverConfig: ServerConfig
    val auth: LanteNixAuth

    val jsonFactory: Json
        @Provides
        @ClientScope
        get() = Json

    val graphileClientFactory: ApolloClient
        @Provides
        @ClientScope
        get() = ApolloClient.Builder()
            .networkTransport(
                HttpNetworkTransport.Builder()
                    .serverUrl("${serverConfig.basePostgresUrl}/graphql")
                    .exposeErrorBody(true)
                    .addInterceptor(LoggingInterceptor(LoggingInterceptor.Level.BODY) {
                        // Each logged line, request and response bodies included, goes to
                        // apolloLogger.
                        apolloLogger.d { it }
                    })
                    .apply {
                        // AuthInterceptor is installed only when an AuthManager exists; otherwise
                        // requests carry only the header added by LanteNixApolloAuthInterceptor.
                        authManager?.let {
                            addInterceptor(AuthInterceptor(setIdToken, it))
                        }
                    }
                    .httpEngine(DefaultHttpEngine(timeoutMillis = auth.timeout.inWholeMilliseconds))
                    .build()
            )
            .addInterceptor(LanteNixApolloAuthInterceptor(auth))
            .build()

    val httpClientFactory: HttpClient
        @Provides
        @ClientScope
        get() = createHttpClient(auth)

    fun adminOrError(): Boolean
    fun setIdToken(idToken: String)
}
