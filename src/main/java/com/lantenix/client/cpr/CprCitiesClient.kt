/*
 * Takes an ApolloClient and keeps it as private graphileClient; no members.
 */
package com.lantenix.client.cpr

import com.apollographql.apollo.ApolloClient

class CprCitiesClient(private val graphileClient: ApolloClient)
