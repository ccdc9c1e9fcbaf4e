/*
 * Common contract for anything that supplies an Apollo client for Graphile requests.
 */
package com.lantenix.apiclient.base

import com.apollographql.apollo.ApolloClient

interface GraphileApiClient {
    val graphileClient: ApolloClient
}
