package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.Refund
import com.lantenix.client.model.stripe.StripeRefundReasonTypes
import com.lantenix.client.model.stripe.StripeRefundStatus
import com.lantenix.service.graphql.CreateStripeRefundMutation
import com.lantenix.service.graphql.GetStripeRefundByIdQuery
import com.lantenix.service.graphql.GetStripeRefundsByChargeIdQuery
import com.lantenix.service.graphql.GetStripeRefundsByPaymentIntentIdAndAccountIdQuery
import com.lantenix.service.graphql.type.StripeRefundReasonTypes as GqlStripeRefundReasonTypes
import com.lantenix.service.graphql.type.StripeRefundStatus as GqlStripeRefundStatus
import kotlinx.datetime.Instant

/**
 * Maps GraphQL refund results into client Refund models; every call suspends until the request
 * completes.
 */
class StripeClient {
    suspend fun createRefund(
        id: String,
        typeReason: StripeRefundReasonTypes,
        status: StripeRefundStatus,
        chargeId: String? = null,
        paymentIntentId: String? = null,
        customerId: String? = null,
        accountId: String,
        userId: String? = null,
        referenceId: String? = null
    ): Refund {
        val response = getGraphileClient().mutation(
            CreateStripeRefundMutation(
                id = id,
                typeReason = GqlStripeRefundReasonTypes.valueOf(typeReason.name),
                status = GqlStripeRefundStatus.valueOf(status.name),
                chargeId = chargeId,
                paymentIntentId = paymentIntentId,
                customerId = customerId,
                accountId = accountId,
                userId = userId,
                referenceId = referenceId
            )
        ).lanteNixExecute()

        val data = response.lanteNixData().createStripeRefund?.stripeRefund?.stripeRefundFragment
        // A missing payload throws here rather than returning null, so callers get an exception,
        // not an empty result, when the mutation yields no refund.
        return data!!.run {
            // Parameters of the same name shadow the fragment's properties, hence the explicit receiver.
            Refund(
                id = this.id,
                typeReason = StripeRefundReasonTypes.toEnumType(this.typeReason.name),
                status = StripeRefundStatus.toEnumType(this.status.name),
                chargeId = this.chargeId,
                paymentIntentId = this.paymentIntentId,
                customerId = this.customerId,
                accountId = this.accountId,
                userId = this.userId,
                createTime = Instant.parse(createTime.toString()),
                updateTime = updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

    /**
     * Returns null when no refund has this id.
     */
    suspend fun getRefundById(id: String): Refund? {
        val response = getGraphileClient().query(GetStripeRefundByIdQuery(id = id)).lanteNixExecute()
        // An absent refund is reported as null instead of an error.
        val data = response.lanteNixData().stripeRefund?.stripeRefundFragment ?: return null
        return data.run {
            Refund(
                id = this.id,
                typeReason = StripeRefundReasonTypes.toEnumType(typeReason.name),
                status = StripeRefundStatus.toEnumType(status.name),
                chargeId = chargeId,
                paymentIntentId = paymentIntentId,
                customerId = customerId,
                accountId = accountId,
                userId = userId,
                createTime = Instant.parse(createTime.toString()),
                updateTime = updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

    suspend fun getRefundsByPaymentIntentIdAndAccountId(
        paymentIntentId: String,
        accountId: String
    ): List<Refund> {
        val response = getGraphileClient().query(
            GetStripeRefundsByPaymentIntentIdAndAccountIdQuery(
                paymentIntentId = paymentIntentId,
                accountId = accountId
            )
        ).lanteNixExecute()

        // A missing connection or node list yields an empty list, so callers cannot tell "no
        // refunds" from "no data".
        return response.lanteNixData().stripeRefunds?.nodes?.map { node ->
            node.stripeRefundFragment.run {
                Refund(
                    id = id,
                    typeReason = StripeRefundReasonTypes.toEnumType(typeReason.name),
                    status = StripeRefundStatus.toEnumType(status.name),
                    chargeId = chargeId,
                    paymentIntentId = this.paymentIntentId,
                    customerId = customerId,
                    accountId = this.accountId,
                    userId = userId,
                    createTime = Instant.parse(createTime.toString()),
                    updateTime = updateTime?.let { Instant.parse(it.toString()) }
                )
            }
        } ?: emptyList()
    }

    suspend fun getRefundsByChargeId(chargeId: String): List<Refund> {
        val response = getGraphileClient().query(
            GetStripeRefundsByChargeIdQuery(chargeId = chargeId)
        ).lanteNixExecute()

        return response.lanteNixData().stripeRefunds?.nodes?.map { node ->
            node.stripeRefundFragment.run {
                Refund(
                    id = id,
                    typeReason = StripeRefundReasonTypes.toEnumType(typeReason.name),
                    status = StripeRefundStatus.toEnumType(status.name),
                    chargeId = this.chargeId,
                    paymentIntentId = paymentIntentId,
                    customerId = customerId,
                    accountId = accountId,
                    userId = userId,
                    createTime = Instant.parse(createTime.toString()),
                    updateTime = updateTime?.let { Instant.parse(it.toString()) }
                )
            }
        } ?: emptyList()
    }

}
