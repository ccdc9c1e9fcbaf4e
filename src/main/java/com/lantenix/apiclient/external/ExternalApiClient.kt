package com.lantenix.apiclient.external

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.GetApiTokenByApiKeyQuery
import com.lantenix.service.graphql.SetApiTokenMutation
import com.apollographql.apollo.ApolloClient
import me.tatarka.inject.annotations.Inject

class ExternalApiClient @Inject constructor(
    private val graphileClient: ApolloClient,
) {
    /**
     * Registers an external API key against an organization. A non-enterprise key
     * must name an owner; a blank owner is sent as null.
     */
    suspend fun setApiToken(apiKey: String, organizationId: Int, isEnterprise: Boolean = false, userId: String? = null) {
        // Checked before any request is sent. A null or blank owner on a non-enterprise key throws
        // IllegalArgumentException, while an enterprise key may have no owner.
        require(isEnterprise || !userId.isNullOrBlank()) { "A non-enterprise API key requires an owner userId" }
        // The owner is trimmed, so "  " becomes null, which the check above allows only for
        // enterprise keys.
        val mutation = SetApiTokenMutation(apiKey, organizationId, isEnterprise, userId?.trim()?.takeIf { it.isNotEmpty() })
        graphileClient.mutation(mutation).lanteNixExecute()
    }

    /**
     * Looks up an external API key in `api_tokens`. Returns the full
     * [ExternalApiToken] (id + org + flags), or null if the key is unregistered
     * or the response can't be read.
     */
    suspend fun getApiTokenByApiKey(apiKey: String): ExternalApiToken? {
        // Failures from executing the query are thrown to the caller, because only reading the
        // data is caught below.
        val res = graphileClient.query(GetApiTokenByApiKeyQuery(apiKey)).lanteNixExecute()
        return try {
            // Only the first matching node is used. The `return null` exits the whole function,
            // not just the try.
            val tk = res.lanteNixData().apiTokens?.nodes?.firstOrNull() ?: return null
            ExternalApiToken(tk.id, tk.organizationId, tk.isEnterprise, tk.userId)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Returns null both for an unregistered key and for an unreadable response.
     */
    suspend fun getOrganizationIdByApiKey(apiKey: String): Int? = getApiTokenByApiKey(apiKey)?.organizationId
}
