/*
 * Supplies a Graphile Apollo client that follows the current environment. Each emitted set of URLs
 * becomes a lazy builder held in an eagerly shared StateFlow. The client for the newest URLs is
 * built only when it is first read.
 */
package com.lantenix.apiclient.base

import com.lantenix.server.url.LanteNixEnvironmentUrls
import com.apollographql.apollo.ApolloClient

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class FlowGraphileApiClient(
    environmentUrls: StateFlow<LanteNixEnvironmentUrls>,
    auth: LanteNixAuth,
    authManager: AuthManager?,
    timeout: Long
) : GraphileApiClient {

    // A new client is built lazily for every emitted environment
    @OptIn(DelicateCoroutinesApi::class)
    private val clientFlow = environmentUrls.map { urls ->
        lazy { createGraphileApolloClient(urls.postgraphile, auth, authManager, timeout) }
    }.stateIn(
        GlobalScope,
        SharingStarted.Eagerly,
        lazy { createGraphileApolloClient(environmentUrls.value.postgraphile, auth, authManager, timeout) })

    /**
     * Reads the newest lazy holder and forces it, so each holder builds its client at most once.
     */
    override val graphileClient: ApolloClient
        get() = clientFlow.value.value
}
