package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.Account
import com.lantenix.client.model.stripe.StripeAccountsTypes
import com.lantenix.service.graphql.CreateStripeAccountMutation
import com.lantenix.service.graphql.GetStripeAccountByIdQuery
import com.lantenix.service.graphql.GetStripeAccountsByEmailQuery
import com.lantenix.service.graphql.GetStripeAccountsByUserIdQuery
import com.lantenix.service.graphql.UpdateStripeAccountMutation
import com.lantenix.service.graphql.fragment.StripeAccountFragment
import com.lantenix.service.graphql.type.StripeAccountPatch
import com.lantenix.service.graphql.type.UpdateStripeAccountInput
import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant
import com.lantenix.service.graphql.type.StripeAccountsTypes as GraphqlStripeAccountsTypes

// Creates, updates and looks up Stripe accounts through the GraphQL API.
class StripeClient(private val graphileApiClient: GraphileApiClient) {
    private fun getGraphileClient(): ApolloClient = graphileApiClient.getGraphileClient()

    /**
     * Returns the created account and throws if the server reports none.
     */
    suspend fun createAccount(
        id: String,
        businessName: String? = null,
        email: String,
        userId: String,
        type: StripeAccountsTypes,
        organizationId: Int?,
    ): Account {
        val client = getGraphileClient()
        val mutation =
            CreateStripeAccountMutation(
                id = id,
                businessName = businessName,
                email = email,
                userId = userId,
                organizationId = organizationId,
                type = GraphqlStripeAccountsTypes.valueOf(type.toString()),
            )

        val resp =
            client.mutation(mutation).lanteNixExecute().lanteNixData()
                .createStripeAccount
        // Throws NullPointerException when the mutation returns no account; a failed create never
        // yields a partial Account.
        val account =
            resp?.stripeAccount?.stripeAccountFragment!!
        // Unlike toModelStripeAccount, this leaves deleted and updateTime out, so those fields
        // keep the Account constructor's defaults.
        return Account(
            id = account.id,
            businessName = account.businessName,
            type = StripeAccountsTypes.toEnumType(account.type.name),
            email = account.email,
            userId = account.userId,
            organizationId = account.organizationId,
            createTime = Instant.parse(account.createTime.toString()),
        )
    }

    suspend fun updateAccountById(
        id: String,
        businessName: String? = null,
        email: String? = null,
        deleted: Boolean? = null,
    ): Account {
        val client = getGraphileClient()
        val mutation =
            UpdateStripeAccountMutation(
                input =
                    UpdateStripeAccountInput(
                        patch =
                            StripeAccountPatch(
                                businessName = Optional.presentIfNotNull(businessName),
                                email = Optional.presentIfNotNull(email),
                                deleted = Optional.presentIfNotNull(deleted),
                            ),
                        nodeId = id,
                    ),
            )

        // Throws NullPointerException when no account comes back from the update.
        val resp =
            client.mutation(mutation).lanteNixExecute().lanteNixData()
                .updateStripeAccount?.stripeAccount!!

        return resp.stripeAccountFragment.let {
            toModelStripeAccount(it)
        }
    }

    suspend fun getAccountById(id: String): Account? {
        val query = GetStripeAccountByIdQuery(id = id)
        val graphqlClient = getGraphileClient()
        val resp =
            graphqlClient
                .query(query)
                .lanteNixExecute()
                .lanteNixData().stripeAccounts?.nodes

        // Only the first matching node is used; any further matches are ignored.
        return if (resp.isNullOrEmpty()) {
            null
        } else {
            resp[0].stripeAccountFragment.let {
                toModelStripeAccount(it)
            }
        }
    }

    suspend fun getAccountsByUserId(id: String): List<Account>? {
        val query = GetStripeAccountsByUserIdQuery(id = id)
        val graphqlClient = getGraphileClient()
        val resp =
            graphqlClient
                .query(query)
                .lanteNixExecute()
                .lanteNixData().stripeAccounts?.nodes

        // An empty result becomes null rather than an empty list, so callers must check for null.
        return if (resp.isNullOrEmpty()) {
            null
        } else {
            resp.map { it.stripeAccountFragment.let { toModelStripeAccount(it) } }
        }
    }

    suspend fun getAccountsByEmail(email: String): List<Account> {
        val query =
            GetStripeAccountsByEmailQuery(
                email = email,
            )

        val graphqlClient = getGraphileClient()
        val resp =
            graphqlClient
                .query(query)
                .lanteNixExecute()
                .lanteNixData().stripeAccounts
                ?.nodes

        // Unlike getAccountsByUserId, no match yields an empty list, never null.
        return resp?.map {
            toModelStripeAccount(it.stripeAccountFragment)
        } ?: emptyList()
    }

    // Maps the GraphQL fragment to the client model; timestamps are re-parsed from their string form.
    private fun toModelStripeAccount(fragment: StripeAccountFragment): Account =
        Account(
            id = fragment.id,
            businessName = fragment.businessName,
            type = StripeAccountsTypes.toEnumType(fragment.type.name),
            email = fragment.email,
            userId = fragment.userId,
            organizationId = fragment.organizationId,
            deleted = fragment.deleted,
            createTime = Instant.parse(fragment.createTime.toString()),
            updateTime = fragment.updateTime?.let { Instant.parse(it.toString()) },
        )
}
