/*
 * Holds the given ApolloClient privately as graphileClient and defines nothing else.
 */
package com.lantenix.client.cpr

import com.apollographql.apollo.ApolloClient

class CprDealOfTheMonthClient(private val graphileClient: ApolloClient)
