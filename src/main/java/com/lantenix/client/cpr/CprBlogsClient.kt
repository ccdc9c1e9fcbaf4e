/*
 * Wraps an ApolloClient, kept private as graphileClient, with no further members.
 */
package com.lantenix.client.cpr

import com.apollographql.apollo.ApolloClient

class CprBlogsClient(private val graphileClient: ApolloClient)
