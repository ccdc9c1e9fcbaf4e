package com.lantenix.server.url

/**
 * The URLs of one environment; the GraphQL endpoint is `<postgraphile>/graphql`.
 */
data class LanteNixEnvironmentUrls(
    val postgraphile: String,
)
