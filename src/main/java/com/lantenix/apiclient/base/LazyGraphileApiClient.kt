/*
 * Fixed-environment counterpart to the flow-based client: the Apollo client is built once, from
 * the postgraphile URL given at construction, on first access.
 */
package com.lantenix.apiclient.base

import com.lantenix.server.url.LanteNixEnvironmentUrls
import com.apollographql.apollo.ApolloClient

class LazyGraphileApiClient(
    environmentUrls: LanteNixEnvironmentUrls,
    auth: LanteNixAuth,
    authManager: AuthManager?,
    timeout: Long
) : GraphileApiClient {

    override val graphileClient: ApolloClient by lazy {
        createGraphileApolloClient(environmentUrls.postgraphile, auth, authManager, timeout)
    }
}
