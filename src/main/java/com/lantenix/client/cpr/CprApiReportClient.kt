/*
 * Keeps the given ApolloClient privately as graphileClient; it has no other members.
 */
package com.lantenix.client.cpr

import com.apollographql.apollo.ApolloClient

class CprApiReportClient(private val graphileClient: ApolloClient)
