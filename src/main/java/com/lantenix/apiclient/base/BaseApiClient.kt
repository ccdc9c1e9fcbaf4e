/*
 * Builds the two network clients used here, an Apollo GraphQL client and a Ktor HTTP client, and
 * offers factory functions for GraphileApiClient. When an AuthManager is supplied, the Apollo
 * transport runs AuthInterceptor, which retries a 401 or 403 once with a refreshed token. The Ktor
 * client converts every non-2xx response into LanteNixClientException.Server.Http. That exception
 * carries the status, URL, raw body and a header dump. needsSanitization is shared by the Ktor
 * logger and that dump, so the same header names are masked in both.
 */
package com.lantenix.apiclient.base

import com.lantenix.client.LanteNixClientException
import com.lantenix.server.url.LanteNixEnvironmentUrls
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.network.http.DefaultHttpEngine
import com.apollographql.apollo.network.http.HttpNetworkTransport
import com.apollographql.apollo.network.http.LoggingInterceptor
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.ResponseException
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.statement.request
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlin.time.Duration.Companion.seconds

/**
 * Handles a fixed set of environment URLs and passes every argument unchanged to
 * LazyGraphileApiClient; timeout defaults to 60 000 ms.
 */
@OptIn(ExperimentalSerializationApi::class)
public fun GraphileApiClient(
    environmentUrls: LanteNixEnvironmentUrls,
    auth: LanteNixAuth,
    authManager: AuthManager? = null,
    timeout: Long = 60.seconds.inWholeMilliseconds,
): GraphileApiClient =
    LazyGraphileApiClient(environmentUrls, auth, authManager, timeout)

/**
 * Same as the overload above, but the URLs come from a StateFlow and everything is passed to
 * FlowGraphileApiClient.
 */
@OptIn(ExperimentalSerializationApi::class)
public fun GraphileApiClient(
    environmentUrls: StateFlow<LanteNixEnvironmentUrls>,
    auth: LanteNixAuth,
    authManager: AuthManager? = null,
    timeout: Long = 60.seconds.inWholeMilliseconds,
): GraphileApiClient =
    FlowGraphileApiClient(environmentUrls, auth, authManager, timeout)

public fun createGraphileApolloClient(
    basePostgraphileUrl: String,
    auth: LanteNixAuth,
    authManager: AuthManager?,
    timeout: Long
): ApolloClient {
    // The endpoint is the base URL with "/graphql" appended as is, so a base ending in a slash
    // yields a double slash.
    val apolloClient = ApolloClient.Builder()
        .networkTransport(
            HttpNetworkTransport.Builder()
                .serverUrl("$basePostgraphileUrl/graphql")
                .exposeErrorBody(true)
                .apply { if (authManager != null) addInterceptor(AuthInterceptor({ when(auth) {
                    is LanteNixAuth.Client -> auth.idToken = it
                    is LanteNixAuth.Server -> {}
                    is LanteNixAuth.System -> {}
                } }, authManager)) }
                .addInterceptor(LoggingInterceptor(LoggingInterceptor.Level.BODY) { apolloLogger.d(it) })
                .httpEngine(DefaultHttpEngine(timeout))
                .build()
        )
        .addInterceptor(LanteNixApolloAuthInterceptor(auth))
        .build()

    return apolloClient
}

public fun createHttpClient(
    auth: LanteNixAuth,
): HttpClient {
    val httpClient = HttpClient {
        // Non-2xx responses throw ResponseException, which the validator below converts.
        expectSuccess = true

        install(HttpTimeout) {
            // The Ktor client uses a fixed 15 s request timeout and ignores the timeout parameter
            // given to the Apollo client.
            requestTimeoutMillis = 15.seconds.inWholeMilliseconds
        }
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                // Nulls or unknown enum values in the JSON fall back to property defaults instead
                // of failing decoding.
                coerceInputValues = true
                // Properties that still hold their default values are written into request bodies
                // instead of being omitted.
                encodeDefaults = true
            })
        }
        install(AuthFeature) {
            this.auth = auth
        }
        install(Logging) {
            level = LogLevel.ALL  // Enable all request/response logging
            // Keep auth tokens out of the logged headers
            sanitizeHeader { it.needsSanitization() }
            logger = object : io.ktor.client.plugins.logging.Logger {
                override fun log(message: String) {
                    // Log lines are written to standard output.
                    println(message)
                }
            }
        }
        HttpResponseValidator {
            handleResponseExceptionWithRequest { cause, request ->
                // ResponseException is explicitly thrown by expectSuccess=true :)
                if (cause !is ResponseException) throw cause

                // The body is read as text so the error keeps the raw server message.
                val responseBody = cause.response.body<String?>()
                // These values come from the response's own request, while requestUrl below is
                // taken from the request passed to the handler.
                val statusCode = cause.response.status.value
                val responseRequest = cause.response.request

                val requestUrl = request.url.toString()

                val headers = buildString {
                    append("Status: $statusCode").append("\n")
                    append("Request: ${responseRequest.method.value} ${responseRequest.url}").append("\n")
                    append("Headers:").append("\n")
                    // Authorization values are masked with one dot per character, keeping only
                    // their length.
                    responseRequest.headers.forEach { key, values ->
                        if (key.needsSanitization()) append("  $key: ${values.joinToString(", ") { CharArray(it.length) { '●' }.concatToString() }}").append("\n")
                        else append("  $key: ${values.joinToString(", ")}").append("\n")
                    }
                }

                // The original ResponseException is kept as the cause.
                throw LanteNixClientException.Server.Http(statusCode, requestUrl, responseBody, headers, cause)
            }
        }
    }
    return httpClient
}

/**
 * The match is exact and case-sensitive: the client, server and system auth headers are masked
 * as this library spells them.
 */
public fun String.needsSanitization(): Boolean {
    return this == HttpHeaders.Authorization || this == SERVER_AUTH_HEADER || this == SYSTEM_AUTH_HEADER
}
