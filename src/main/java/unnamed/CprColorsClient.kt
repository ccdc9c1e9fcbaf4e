/*
 * Holds a private ApolloClient given at construction, for GraphQL calls.
 */
package unnamed

import com.apollographql.apollo.ApolloClient

class CprColorsClient(private val graphileClient: ApolloClient)
