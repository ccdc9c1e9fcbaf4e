/*
 * Apollo interceptor that matches AuthFeature: it copies each GraphQL request, adds the header for
 * the LanteNixAuth variant, and passes the copy down the chain.
 */
package com.lantenix.apiclient.base

import com.apollographql.apollo.api.ApolloRequest
import com.apollographql.apollo.api.ApolloResponse
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.interceptor.ApolloInterceptor
import com.apollographql.apollo.interceptor.ApolloInterceptorChain
import kotlinx.coroutines.flow.Flow

class LanteNixApolloAuthInterceptor(
    val auth: LanteNixAuth,
) : ApolloInterceptor {
    override fun <D : Operation.Data> intercept(
        request: ApolloRequest<D>,
        chain: ApolloInterceptorChain,
    ): Flow<ApolloResponse<D>> {
        val updatedRequestBuilder = request.newBuilder()
        when (auth) {
            is LanteNixAuth.Client -> {
                // With no idToken, the copy is sent without an auth header.
                auth.idToken?.let { idToken ->
                    updatedRequestBuilder.addHttpHeader(CLIENT_AUTH_HEADER, idToken)
                }
            }
            is LanteNixAuth.Server -> updatedRequestBuilder.addHttpHeader(SERVER_AUTH_HEADER, auth.authToken)
            is LanteNixAuth.System -> updatedRequestBuilder.addHttpHeader(SYSTEM_AUTH_HEADER, auth.authToken)
        }
        // The rebuilt request must go to proceed, not the original, or the added header is lost.
        return chain.proceed(updatedRequestBuilder.build())
    }
}
