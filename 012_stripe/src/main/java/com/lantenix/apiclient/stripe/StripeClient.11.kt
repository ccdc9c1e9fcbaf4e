package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.StripeSubscriptionOperationStatusTypes
import com.lantenix.client.model.stripe.StripeSubscriptionOperationTypes
import com.lantenix.client.model.stripe.SubscriptionOperation
import com.lantenix.service.graphql.GetStripeSubscriptionsOperationByIdQuery
import com.lantenix.service.graphql.GetStripeSubscriptionsOperationsBySubscriptionIdQuery
import com.lantenix.service.graphql.fragment.StripeSubscriptionsOperationFragment
import kotlinx.datetime.Instant

/**
 * Both lookups go through getGraphileClient and map the shared operation fragment to
 * SubscriptionOperation.
 */
class StripeClient {

    /**
     * The enum conversions inside the mapping use valueOf by name, so a type or status missing
     * from the client enums throws IllegalArgumentException.
     */
    suspend fun getSubscriptionOperationById(id: String): SubscriptionOperation? {
        val response = getGraphileClient()
            .query(GetStripeSubscriptionsOperationByIdQuery(id))
            .lanteNixExecute()

        // Only the first node is used; if no operation matches, or the connection or its nodes are
        // null, the result is null rather than an error.
        val operation = response.lanteNixData().stripeSubscriptionsOperations
            ?.nodes
            ?.firstOrNull()
            ?.stripeSubscriptionsOperationFragment
            ?: return null

        return operation.toSubscriptionOperation()
    }

    suspend fun getSubscriptionOperationsBySubscriptionId(subscriptionId: String): List<SubscriptionOperation> {
        val response = getGraphileClient()
            .query(GetStripeSubscriptionsOperationsBySubscriptionIdQuery(subscriptionId))
            .lanteNixExecute()

        // A null connection or node list gives an empty list, so callers cannot tell "no
        // operations" apart from a missing field.
        return response.lanteNixData().stripeSubscriptionsOperations
            ?.nodes
            ?.map { it.stripeSubscriptionsOperationFragment.toSubscriptionOperation() }
            ?: emptyList()
    }

    // Timestamps are re-parsed from their string form into kotlinx Instants.
    private fun StripeSubscriptionsOperationFragment.toSubscriptionOperation() = SubscriptionOperation(
        id = id,
        subscriptionId = subscriptionId,
        invoiceId = invoiceId,
        accountId = accountId,
        userId = userId,
        referenceId = referenceId,
        operationType = StripeSubscriptionOperationTypes.valueOf(operationType.name),
        status = StripeSubscriptionOperationStatusTypes.valueOf(status.name),
        metadata = metadata,
        currentRecurringAmount = bigIntToLong(currentRecurringAmount),
        nextRecurringAmount = bigIntToLong(nextRecurringAmount),
        scheduledEffectiveAt = scheduledEffectiveAt?.let { Instant.parse(it.toString()) },
        canceledAt = canceledAt?.let { Instant.parse(it.toString()) },
        createTime = createTime?.let { Instant.parse(it.toString()) },
        updateTime = updateTime?.let { Instant.parse(it.toString()) }
    )

}
