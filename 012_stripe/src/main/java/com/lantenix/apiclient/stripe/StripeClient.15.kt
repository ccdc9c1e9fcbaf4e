package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.StripeSubscriptionStatus
import com.lantenix.client.model.stripe.Subscription
import com.lantenix.service.graphql.GetStripeSubscriptionsByCustomerIdQuery
import com.lantenix.service.graphql.GetStripeSubscriptionsByStatusQuery
import com.lantenix.service.graphql.GetStripeSubscriptionsByUserIdQuery
import kotlinx.datetime.Instant

/**
 * Each call builds its query through getGraphileClient and keeps no state between calls.
 */
class StripeClient {

    suspend fun getSubscriptionsByCustomerId(customerId: String): List<Subscription> {
        // Empty or absent nodes both give an empty list. Timestamps are rebuilt with Instant.parse
        // on the scalar's string form, so a value not in ISO-8601 form makes the whole call throw.
        return getGraphileClient()
            .query(GetStripeSubscriptionsByCustomerIdQuery(customerId = customerId))
            .lanteNixExecute()
            .lanteNixData().stripeSubscriptions?.nodes
            ?.takeUnless { it.isEmpty() }
            ?.map { node ->
                node.stripeSubscriptionFragment.let {
                    // updateTime stays null when the record was never updated; callers fall back
                    // to createTime.
                    Subscription(
                        id = it.id,
                        customerId = it.customerId,
                        defaultPaymentMethodId = it.defaultPaymentMethodId,
                        status = StripeSubscriptionStatus.toEnumType(it.status.name),
                        userId = it.userId,
                        createTime = Instant.parse(it.createTime.toString()),
                        updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) },
                        accountId = it.accountId
                    )
                }
            } ?: emptyList()
    }

    /**
     * Returns an empty list when the user has no subscriptions, with the same mapping and parse
     * rules as the customer lookup.
     */
    suspend fun getSubscriptionsByUserId(userId: String): List<Subscription> {
        return getGraphileClient()
            .query(GetStripeSubscriptionsByUserIdQuery(userId = userId))
            .lanteNixExecute()
            .lanteNixData().stripeSubscriptions?.nodes
            ?.takeUnless { it.isEmpty() }
            ?.map { node ->
                node.stripeSubscriptionFragment.let {
                    Subscription(
                        id = it.id,
                        customerId = it.customerId,
                        defaultPaymentMethodId = it.defaultPaymentMethodId,
                        status = StripeSubscriptionStatus.toEnumType(it.status.name),
                        userId = it.userId,
                        createTime = Instant.parse(it.createTime.toString()),
                        updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) },
                        accountId = it.accountId
                    )
                }
            } ?: emptyList()
    }

    /**
     * The client enum is mapped to the generated GraphQL enum by name, so valueOf throws
     * IllegalArgumentException if the two enums stop sharing a constant.
     */
    suspend fun getSubscriptionsByStatus(status: StripeSubscriptionStatus): List<Subscription> {
        return getGraphileClient()
            .query(
                GetStripeSubscriptionsByStatusQuery(
                    status = com.lantenix.service.graphql.type.StripeSubscriptionStatus.valueOf(
                        status.name
                    )
                )
            )
            .lanteNixExecute()
            .lanteNixData().stripeSubscriptions?.nodes
            ?.takeUnless { it.isEmpty() }
            ?.map { node ->
                node.stripeSubscriptionFragment.let {
                    Subscription(
                        id = it.id,
                        customerId = it.customerId,
                        defaultPaymentMethodId = it.defaultPaymentMethodId,
                        status = StripeSubscriptionStatus.toEnumType(it.status.name),
                        userId = it.userId,
                        createTime = Instant.parse(it.createTime.toString()),
                        updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) },
                        accountId = it.accountId
                    )
                }
            } ?: emptyList()
    }

    /**
     * Runs one query per status and filters the account in memory, so the cost grows with the
     * count of subscriptions in every status, not just this account's. The limit is applied only
     * after that full fetch.
     */
    suspend fun getSubscriptionsByAccountIdUpdatedSince(
        accountId: String,
        updatedSince: Instant? = null,
        limit: Int = 100
    ): List<Subscription> {
        // Queries every status, then keeps the account's subscriptions changed at or after the cutoff
        return StripeSubscriptionStatus.entries
            .flatMap { status -> getSubscriptionsByStatus(status) }
            .filter { it.accountId == accountId }
            .distinctBy { it.id }
            .filter { subscription ->
                updatedSince == null ||
                    (subscription.updateTime ?: subscription.createTime)?.let { editedAt ->
                        editedAt >= updatedSince
                    } == true
            }
            .sortedBy { it.updateTime ?: it.createTime }
            .take(limit)
    }
}
