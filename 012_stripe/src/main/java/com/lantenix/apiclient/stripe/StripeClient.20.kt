package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.Refund
import com.lantenix.client.model.stripe.StripeRefundReasonTypes
import com.lantenix.client.model.stripe.StripeRefundStatus
import com.lantenix.service.graphql.GetStripeRefundsByAccountIdQuery
import com.lantenix.service.graphql.GetStripeRefundsByCustomerIdAndAccountIdQuery
import com.lantenix.service.graphql.GetStripeRefundsByReasonTypeAndAccountIdQuery
import com.lantenix.service.graphql.UpdateStripeRefundMutation
import com.lantenix.service.graphql.type.StripeRefundPatch
import com.lantenix.service.graphql.type.UpdateStripeRefundInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant

public class StripeClient {

    /**
     * Returns refunds matching both the customer and the account; the three readers share the same
     * node-to-Refund mapping, which must be kept in step when Refund changes.
     */
    public suspend fun getRefundsByCustomerIdAndAccountId(
        customerId: String,
        accountId: String,
    ): List<Refund> {
        val nodes = getGraphileClient()
            .query(
                GetStripeRefundsByCustomerIdAndAccountIdQuery(
                    customerId = customerId,
                    accountId = accountId
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .stripeRefunds
            ?.nodes
        // A null connection and an empty node list both yield an empty list, so callers never see
        // null.
        if (nodes.isNullOrEmpty()) {
            return emptyList()
        }
        return nodes.map { node ->
            val data = node.stripeRefundFragment
            // Reason and status are mapped back by enum name through toEnumType, so a server value
            // unknown to the client enums depends on how toEnumType handles it.
            Refund(
                data.id,
                StripeRefundReasonTypes.toEnumType(data.typeReason.name),
                StripeRefundStatus.toEnumType(data.status.name),
                data.chargeId,
                data.paymentIntentId,
                data.customerId,
                data.accountId,
                data.userId,
                Instant.parse(data.createTime.toString()),
                data.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

    public suspend fun getRefundsByReasonTypeAndAccountId(
        type: StripeRefundReasonTypes,
        accountId: String,
    ): List<Refund> {
        val nodes = getGraphileClient()
            .query(
                GetStripeRefundsByReasonTypeAndAccountIdQuery(
                    type = com.lantenix.service.graphql.type.StripeRefundReasonTypes.valueOf(type.name),
                    accountId = accountId
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .stripeRefunds
            ?.nodes
        if (nodes.isNullOrEmpty()) {
            return emptyList()
        }
        return nodes.map { node ->
            val data = node.stripeRefundFragment
            Refund(
                data.id,
                StripeRefundReasonTypes.toEnumType(data.typeReason.name),
                StripeRefundStatus.toEnumType(data.status.name),
                data.chargeId,
                data.paymentIntentId,
                data.customerId,
                data.accountId,
                data.userId,
                Instant.parse(data.createTime.toString()),
                data.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

    /**
     * Returns every refund for the account in one request.
     */
    public suspend fun getRefundsByAccountId(accountId: String): List<Refund> {
        val nodes = getGraphileClient()
            .query(GetStripeRefundsByAccountIdQuery(accountId = accountId))
            .lanteNixExecute()
            .lanteNixData()
            .stripeRefunds
            ?.nodes
        if (nodes.isNullOrEmpty()) {
            return emptyList()
        }
        return nodes.map { node ->
            val data = node.stripeRefundFragment
            Refund(
                data.id,
                StripeRefundReasonTypes.toEnumType(data.typeReason.name),
                StripeRefundStatus.toEnumType(data.status.name),
                data.chargeId,
                data.paymentIntentId,
                data.customerId,
                data.accountId,
                data.userId,
                Instant.parse(data.createTime.toString()),
                data.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

    /**
     * Changes only the refund status and returns the refund as stored after the update.
     */
    public suspend fun updateRefundById(id: String, status: StripeRefundStatus): Refund {
        // Throws NullPointerException when the mutation payload or its stripeRefund is null, so a
        // missing or unmatched id surfaces as an exception rather than a null result.
        val refund = getGraphileClient()
            .mutation(
                UpdateStripeRefundMutation(
                    input = UpdateStripeRefundInput(
                        id = id,
                        stripeRefundPatch = StripeRefundPatch(
                            status = Optional.presentIfNotNull(
                                com.lantenix.service.graphql.type.StripeRefundStatus.valueOf(status.name)
                            )
                        )
                    )
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .updateStripeRefund
            ?.stripeRefund!!
        val data = refund.stripeRefundFragment
        return Refund(
            data.id,
            StripeRefundReasonTypes.toEnumType(data.typeReason.name),
            StripeRefundStatus.toEnumType(data.status.name),
            data.chargeId,
            data.paymentIntentId,
            data.customerId,
            data.accountId,
            data.userId,
            Instant.parse(data.createTime.toString()),
            data.updateTime?.let { Instant.parse(it.toString()) }
        )
    }
}
