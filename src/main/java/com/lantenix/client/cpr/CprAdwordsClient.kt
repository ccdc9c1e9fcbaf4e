/*
 * Holds an ApolloClient as the private graphileClient and declares no members.
 */
package com.lantenix.client.cpr

import com.apollographql.apollo.ApolloClient

class CprAdwordsClient(private val graphileClient: ApolloClient)
