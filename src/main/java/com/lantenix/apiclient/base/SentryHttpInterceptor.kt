/*
 * Apollo HTTP interceptor that hands each request to the next link unchanged and returns its
 * response; disposal only runs the interface's default behaviour.
 */
package com.lantenix.apiclient.base

import com.apollographql.apollo.api.http.HttpRequest
import com.apollographql.apollo.api.http.HttpResponse
import com.apollographql.apollo.network.http.HttpInterceptor
import com.apollographql.apollo.network.http.HttpInterceptorChain

class SentryHttpInterceptor : HttpInterceptor {

    override suspend fun intercept(request: HttpRequest, chain: HttpInterceptorChain): HttpResponse {
        return chain.proceed(request)
    }

    override fun dispose() {
        super.dispose()
    }
}
