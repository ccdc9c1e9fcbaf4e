/*
 * Retries an Apollo HTTP request once after a 401 or 403: it gets a fresh token from AuthManager,
 * hands it to setIdToken, and resends the request with that token.
 */
package com.lantenix.apiclient.base

import com.apollographql.apollo.api.http.HttpRequest
import com.apollographql.apollo.api.http.HttpResponse
import com.apollographql.apollo.network.http.HttpInterceptor
import com.apollographql.apollo.network.http.HttpInterceptorChain

internal class AuthInterceptor(
    private val setIdToken: (String) -> Unit,
    private val authManager: AuthManager,
) : HttpInterceptor {

    override suspend fun intercept(request: HttpRequest, chain: HttpInterceptorChain): HttpResponse {
        val response = chain.proceed(request)
        if (response.statusCode != 401 && response.statusCode != 403) return response

        // A null token means the refresh failed, so the original 401/403 response is returned.
        val newAuthToken = authManager.signInWithRefreshToken() ?: return response
        setIdToken(newAuthToken)

        // Drops every existing CLIENT_AUTH_HEADER, whatever its case, so only the new token is
        // sent.
        val authRequest = request.newBuilder()
            .headers(request.headers.filterNot { it.name.equals(CLIENT_AUTH_HEADER, ignoreCase = true) })
            .addHeader(CLIENT_AUTH_HEADER, newAuthToken)
            .build()

        // The second response is returned as is, even if it is 401 or 403 again.
        return chain.proceed(authRequest)
    }
}
