/*
 * Stores an ApolloClient in the private graphileClient property and nothing else.
 */
package com.lantenix.client.cpr

import com.apollographql.apollo.ApolloClient

class CprAuthorsClient(private val graphileClient: ApolloClient)
