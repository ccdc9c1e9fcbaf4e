/*
 * Holds the ApolloClient given at construction privately; no other members are declared.
 */
package com.lantenix.client.cpr

import com.apollographql.apollo.ApolloClient

class CprFormsClient(private val graphileClient: ApolloClient)
