package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.Account
import com.lantenix.client.model.stripe.Customer
import com.lantenix.client.model.stripe.StripeAccountsTypes
import com.lantenix.service.graphql.CreateStripeCustomerMutation
import com.lantenix.service.graphql.GetStripeAccountsByTypeQuery
import com.lantenix.service.graphql.GetStripeCustomerByIdQuery
import com.lantenix.service.graphql.GetStripeCustomersByAccountIdAndNormalizedEmailQuery
import com.lantenix.service.graphql.GetStripeCustomersByUserIdQuery
import kotlinx.datetime.Instant
import java.util.concurrent.CancellationException

// This part of StripeClient holds the Stripe account and customer lookups and the
// customer creation. Members declared in other parts and used here:
//   private fun getGraphileClient(): ApolloClient
//   private suspend fun getCustomerByIdAfterDuplicate(id: String): Customer?
//   private fun isDuplicateGraphPrimaryKeyError(error: Throwable, tableName: String): Boolean
class StripeClient {

    /**
     * Retrieves all Stripe accounts filtered by type.
     *
     * @param type The [StripeAccountsTypes] to filter by.
     * @return A list of [Account] records that match the specified type, or an empty list if no accounts are found.
     */
    suspend fun getAccountsByType(type: StripeAccountsTypes): List<Account> {
        // The client enum is mapped to the GraphQL enum by its name, so both enums must keep
        // identical constant names or valueOf throws IllegalArgumentException.
        val query = GetStripeAccountsByTypeQuery(
            com.lantenix.service.graphql.type.StripeAccountsTypes.valueOf(
                type.toString()
            )
        )
        val response = getGraphileClient().query(query).lanteNixExecute()
        val nodes = response.lanteNixData().stripeAccounts?.nodes
        // A null connection and an empty node list both give an empty list, so callers never get
        // null.
        if (nodes.isNullOrEmpty()) {
            return emptyList()
        }
        val items = nodes.map {
            val record = it.stripeAccountFragment
            Account(
                id = record.id,
                businessName = record.businessName,
                type = StripeAccountsTypes.toEnumType(record.type.name),
                email = record.email,
                userId = record.userId,
                organizationServiceId = record.organizationId,
                deleted = record.deleted,
                createTime = Instant.parse(record.createTime.toString()),
                updateTime = record.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
        return items
    }

    /**
     * Creates the customer or returns the one already stored under this id. The result always
     * carries the id given here, whether it was inserted now or earlier.
     */
    suspend fun createCustomer(
        id: String,
        name: String? = null,
        email: String,
        accountId: String,
        userId: String? = null
    ): Customer {
        // An existing customer with this id is returned as is, so repeated calls with the same id
        // do not insert again and ignore the other arguments.
        getCustomerById(id)?.let {
            return it
        }

        try {
            val response = getGraphileClient()
                .mutation(
                    CreateStripeCustomerMutation(
                        id = id,
                        name = name,
                        email = email,
                        accountId = accountId,
                        userId = userId
                    )
                )
                .lanteNixExecute()

            val data = response.lanteNixData().createStripeCustomer?.stripeCustomer?.stripeCustomerFragment
            if (data != null) {
                return Customer(
                    id = data.id,
                    name = data.name,
                    email = data.email,
                    accountId = data.accountId,
                    userId = data.userId,
                    createTime = Instant.parse(data.createTime.toString())
                )
            }
            // A successful mutation that returns no customer record falls back to reading the row
            // by id; only if that also finds nothing does creation count as failed.
            return getCustomerByIdAfterDuplicate(id)
                ?: throw IllegalStateException("Failed to create Stripe customer $id")
        } catch (e: Throwable) {
            // Cancellation is rethrown before the duplicate check so a cancelled coroutine is
            // never turned into a customer read and keeps unwinding normally.
            if (e is CancellationException) throw e
            // A concurrent insert of the same customer is resolved by reading the existing row
            if (!isDuplicateGraphPrimaryKeyError(e, "stripe_customers")) throw e
            // If the row still cannot be read after a duplicate-key error, the original error is
            // rethrown so the caller sees why the insert failed.
            return getCustomerByIdAfterDuplicate(id) ?: throw e
        }
    }

    suspend fun getCustomerById(id: String): Customer? {
        val response = getGraphileClient().query(GetStripeCustomerByIdQuery(id)).lanteNixExecute()
        val nodes = response.lanteNixData().stripeCustomers?.nodes.orEmpty()
        // The first node is taken if several match. No match, or a node without its fragment,
        // gives null.
        val record = nodes.firstOrNull()?.stripeCustomerFragment ?: return null
        return Customer(
            id = record.id,
            name = record.name,
            email = record.email,
            accountId = record.accountId,
            userId = record.userId,
            createTime = Instant.parse(record.createTime.toString())
        )
    }

    suspend fun getCustomerByUserId(userId: String): Customer? {
        val response = getGraphileClient()
            .query(GetStripeCustomersByUserIdQuery(userId))
            .lanteNixExecute()
        val nodes = response.lanteNixData().stripeCustomers?.nodes.orEmpty()
        val record = nodes.firstOrNull()?.stripeCustomerFragment ?: return null
        return Customer(
            id = record.id,
            name = record.name,
            email = record.email,
            accountId = record.accountId,
            userId = record.userId,
            createTime = Instant.parse(record.createTime.toString())
        )
    }

    /**
     * Returns only the id of the first matching customer, or null when none matches.
     */
    suspend fun getCustomerIdByAccountIdAndNormalizedEmail(
        accountId: String,
        email: String
    ): String? {
        val response = getGraphileClient()
            .query(
                GetStripeCustomersByAccountIdAndNormalizedEmailQuery(
                    accountId,
                    email
                )
            )
            .lanteNixExecute()
        return response.lanteNixData().stripeCustomers?.nodes?.firstOrNull()?.id
    }

}
