package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentCheckoutSessionDB
import com.lantenix.client.model.payment.PaymentCheckoutSessionStatus
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.service.graphql.GetCheckoutSessionByIdQuery
import com.lantenix.service.graphql.GetCheckoutSessionsByCheckoutFacilitatorIdQuery
import com.lantenix.service.graphql.GetCheckoutSessionsByStoreIdQuery
import kotlinx.datetime.Instant

/**
 * Reads payment checkout sessions through the GraphQL client and converts them into
 * PaymentCheckoutSessionDB records, keeping the nested payment id where one exists.
 */
class PaymentClient {

    /**
     * Retrieves a specific checkout session from the API using the given session id.
     */
    suspend fun getCheckoutSessionById(id: Int): PaymentCheckoutSessionDB? {

        // lanteNixExecute and lanteNixData run the query and unwrap the response data before
        // mapping.
        val checkoutSessionResponse = getGraphileClient()
            .query(GetCheckoutSessionByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData()
        // A missing session or fragment yields null instead of throwing; the return inside let
        // exits the whole function with the built record.
        return checkoutSessionResponse.paymentCheckoutSession?.paymentCheckoutSessionFragment?.let {
            val paymentPaymentsStripeCheckoutSessionsRelation = it.paymentPaymentsStripeCheckoutSessionsRelation?.paymentPaymentsStripeCheckoutSessionsRelationFragment
            val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSession = paymentPaymentsStripeCheckoutSessionsRelation?.stripeCheckoutSession?.stripeCheckoutSessionFragment
            val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntent = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSession?.paymentIntent
            // Each hop is a safe call, so paymentId stays null whenever the session has no Stripe
            // relation, no Stripe checkout session, no payment intent or no linked payment yet.
            val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntentRelation = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntent?.paymentPaymentsStripePaymentIntentsRelation?.paymentPayment?.paymentPaymentFragment
            
            return PaymentCheckoutSessionDB(
                id = it.id,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                checkoutFacilitatorId = it.checkoutFacilitatorId,
                paymentId = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntentRelation?.id,
                amount = it.amount,
                currency = it.currency,
                paymentCheckoutSessionStatus = PaymentCheckoutSessionStatus.toEnumType(it.status.name),
                userId = it.userId,
                organizationId = it.organizationId,
                storeId = it.storeId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { instant -> Instant.parse(instant.toString()) },
                platformOriginType = PaymentPlatformOriginTypes.toEnumType(it.platformOrigin.name)
            )
        }
    }

    /**
     * Retrieves the first checkout session from the API with the given checkout facilitator id.
     */
    suspend fun getCheckoutSessionsByCheckoutFacilitatorId(checkoutFacilitatorId: String): PaymentCheckoutSessionDB? {

        val checkoutSessionResponse = getGraphileClient()
            .query(GetCheckoutSessionsByCheckoutFacilitatorIdQuery(checkoutFacilitatorId))
            .lanteNixExecute()
            .lanteNixData()
        // Only the first node is used; if several sessions share the facilitator id the rest are
        // ignored, and ordering comes from the query. No nodes yields null.
        return checkoutSessionResponse.paymentCheckoutSessions?.nodes?.firstOrNull()?.paymentCheckoutSessionFragment?.let {
            val paymentPaymentsStripeCheckoutSessionsRelation = it.paymentPaymentsStripeCheckoutSessionsRelation?.paymentPaymentsStripeCheckoutSessionsRelationFragment
            val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSession = paymentPaymentsStripeCheckoutSessionsRelation?.stripeCheckoutSession?.stripeCheckoutSessionFragment
            val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntent = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSession?.paymentIntent
            val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntentRelation = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntent?.paymentPaymentsStripePaymentIntentsRelation?.paymentPayment?.paymentPaymentFragment
            
            return PaymentCheckoutSessionDB(
                id = it.id,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                checkoutFacilitatorId = it.checkoutFacilitatorId,
                paymentId = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntentRelation?.id,
                amount = it.amount,
                currency = it.currency,
                paymentCheckoutSessionStatus = PaymentCheckoutSessionStatus.toEnumType(it.status.name),
                userId = it.userId,
                organizationId = it.organizationId,
                storeId = it.storeId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { instant -> Instant.parse(instant.toString()) },
                platformOriginType = PaymentPlatformOriginTypes.toEnumType(it.platformOrigin.name)
            )
        }
    }

    /**
     * Returns every checkout session for the store, mapped the same way as the single-session
     * lookups.
     */
    suspend fun getCheckoutSessionsByStoreId(storeId: Int): List<PaymentCheckoutSessionDB> {
        val checkoutSessionResponse = getGraphileClient()
            .query(GetCheckoutSessionsByStoreIdQuery(storeId))
            .lanteNixExecute()
            .lanteNixData()

        // A missing connection or node list becomes an empty list rather than null, so callers
        // never need a null check.
        return checkoutSessionResponse.paymentCheckoutSessions?.nodes?.map {
            // Unlike the single lookups, the fragment is not null-checked here, so every node is
            // expected to carry it.
            it.paymentCheckoutSessionFragment.let { checkoutSession ->
                val paymentPaymentsStripeCheckoutSessionsRelation = checkoutSession.paymentPaymentsStripeCheckoutSessionsRelation?.paymentPaymentsStripeCheckoutSessionsRelationFragment
                val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSession = paymentPaymentsStripeCheckoutSessionsRelation?.stripeCheckoutSession?.stripeCheckoutSessionFragment
                val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntent = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSession?.paymentIntent
                val paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntentRelation = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntent?.paymentPaymentsStripePaymentIntentsRelation?.paymentPayment?.paymentPaymentFragment

                // A failed enum lookup or timestamp parse on any one node fails the whole list.
                PaymentCheckoutSessionDB(
                    id = checkoutSession.id,
                    typeFacilitator = PaymentFacilitatorTypes.toEnumType(checkoutSession.typeFacilitator.name),
                    checkoutFacilitatorId = checkoutSession.checkoutFacilitatorId,
                    paymentId = paymentPaymentsStripeCheckoutSessionsRelationStripeCheckoutSessionPaymentIntentRelation?.id,
                    amount = checkoutSession.amount,
                    currency = checkoutSession.currency,
                    paymentCheckoutSessionStatus = PaymentCheckoutSessionStatus.toEnumType(checkoutSession.status.name),
                    userId = checkoutSession.userId,
                    organizationId = checkoutSession.organizationId,
                    storeId = checkoutSession.storeId,
                    createTime = Instant.parse(checkoutSession.createTime.toString()),
                    updateTime = checkoutSession.updateTime?.let { instant -> Instant.parse(instant.toString()) },
                    platformOriginType = PaymentPlatformOriginTypes.toEnumType(checkoutSession.platformOrigin.name)
                )
            }

        } ?: emptyList()
    }

}
