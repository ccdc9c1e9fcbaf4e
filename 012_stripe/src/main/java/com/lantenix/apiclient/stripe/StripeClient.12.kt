package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.StripeSubscriptionOperationStatusTypes
import com.lantenix.client.model.stripe.StripeSubscriptionOperationTypes
import com.lantenix.client.model.stripe.SubscriptionOperation
import com.lantenix.service.graphql.GetStripeSubscriptionsOperationByInvoiceIdQuery
import com.lantenix.service.graphql.GetStripeSubscriptionsOperationsByAccountIdQuery
import kotlinx.datetime.Instant

class StripeClient {

    /**
     * Returns null when no operation matches the invoice.
     */
    suspend fun getSubscriptionOperationByInvoiceId(invoiceId: String): SubscriptionOperation? {
        val response = getGraphileClient().query(GetStripeSubscriptionsOperationByInvoiceIdQuery(invoiceId)).lanteNixExecute()
        // Only the first node is mapped; any further operations for the same invoice are ignored.
        // A null collection, an empty node list or a null fragment all give null.
        return response.lanteNixData().stripeSubscriptionsOperations?.nodes?.firstOrNull()?.stripeSubscriptionsOperationFragment?.let {
            SubscriptionOperation(
                id = it.id,
                subscriptionId = it.subscriptionId,
                invoiceId = it.invoiceId,
                accountId = it.accountId,
                userId = it.userId,
                referenceId = it.referenceId,
                operationType = StripeSubscriptionOperationTypes.valueOf(it.operationType.name),
                status = StripeSubscriptionOperationStatusTypes.valueOf(it.status.name),
                metadata = it.metadata,
                currentRecurringAmount = bigIntToLong(it.currentRecurringAmount),
                nextRecurringAmount = bigIntToLong(it.nextRecurringAmount),
                scheduledEffectiveAt = it.scheduledEffectiveAt?.let { time -> Instant.parse(time.toString()) },
                canceledAt = it.canceledAt?.let { time -> Instant.parse(time.toString()) },
                createTime = it.createTime?.let { time -> Instant.parse(time.toString()) },
                updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) }
            )
        }
    }

    suspend fun getSubscriptionOperationsByAccountId(accountId: String): List<SubscriptionOperation> {
        val response = getGraphileClient().query(GetStripeSubscriptionsOperationsByAccountIdQuery(accountId)).lanteNixExecute()
        // A null operations collection or null node list yields an empty list rather than null, so
        // callers never need a null check.
        return response
            .lanteNixData()
            .stripeSubscriptionsOperations?.nodes?.map { stripeSubscriptionOperation ->
                stripeSubscriptionOperation.stripeSubscriptionsOperationFragment.let {
                    // Any node that fails enum or timestamp conversion throws, so one bad row
                    // aborts the whole list.
                    SubscriptionOperation(
                        id = it.id,
                        subscriptionId = it.subscriptionId,
                        invoiceId = it.invoiceId,
                        accountId = it.accountId,
                        userId = it.userId,
                        referenceId = it.referenceId,
                        operationType = StripeSubscriptionOperationTypes.valueOf(it.operationType.name),
                        status = StripeSubscriptionOperationStatusTypes.valueOf(it.status.name),
                        metadata = it.metadata,
                        currentRecurringAmount = bigIntToLong(it.currentRecurringAmount),
                        nextRecurringAmount = bigIntToLong(it.nextRecurringAmount),
                        scheduledEffectiveAt = it.scheduledEffectiveAt?.let { time -> Instant.parse(time.toString()) },
                        canceledAt = it.canceledAt?.let { time -> Instant.parse(time.toString()) },
                        createTime = it.createTime?.let { time -> Instant.parse(time.toString()) },
                        updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) }
                    )
                }
            } ?: emptyList()
    }

    /**
     * Returns null when the subscription has no matching operation.
     */
    suspend fun getActiveScheduledSubscriptionOperationBySubscriptionId(subscriptionId: String): SubscriptionOperation? {
        return getSubscriptionOperationsBySubscriptionId(
            subscriptionId = subscriptionId
        ).find {
            // Both tests must hold: a SCHEDULED operation with a non-null canceledAt is skipped.
            // find returns the first match in list order, or null if none match or the list is
            // empty.
            it.status == StripeSubscriptionOperationStatusTypes.SCHEDULED && it.canceledAt == null
        }
    }
}
