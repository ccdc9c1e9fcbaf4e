/*
 * Builds the auth-configured HTTP client on first access, then reuses it.
 */
package com.lantenix.apiclient.base

import io.ktor.client.HttpClient

class HttpApiClient(
    val auth: LanteNixAuth,
) {

    val httpClient: HttpClient by lazy {
        createHttpClient(auth)
    }
}
