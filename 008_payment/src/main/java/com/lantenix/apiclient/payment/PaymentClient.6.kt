package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentCheckoutSessionDB
import com.lantenix.client.model.payment.PaymentCheckoutSessionStatus
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.service.graphql.CreatePaymentCheckoutSessionMutation
import com.lantenix.service.graphql.CreatePaymentCheckoutStripeRelationMutation
import com.lantenix.service.graphql.UpdatePaymentCheckoutSessionMutation
import com.lantenix.service.graphql.type.PaymentCheckoutSessionPatch
import com.lantenix.service.graphql.type.UpdatePaymentCheckoutSessionInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant
import com.lantenix.service.graphql.type.PaymentCheckoutSessionStatus as CheckoutSessionStatus
import com.lantenix.service.graphql.type.PaymentFacilitatorTypes as FacilitatorTypes
import com.lantenix.service.graphql.type.PaymentPlatformOriginTypes as PaymentPlatformOrigin

/**
 * Converts between the client payment model enums and the GraphQL enums by constant name, so both
 * enum sets must keep identical names.
 */
class PaymentClient {
    suspend fun createCheckoutSession(
        typeFacilitator: PaymentFacilitatorTypes,
        checkoutFacilitatorId: String,
        amount: Double,
        currency: String,
        status: PaymentCheckoutSessionStatus,
        organizationId: Int,
        platformOrigin: PaymentPlatformOriginTypes,
        userId: String?,
        storeId: Int
    ): PaymentCheckoutSessionDB? {
        val usedGraphileClient = getGraphileClient()

        // Facilitator mapping goes through safeValueOf, while status and platform origin use
        // valueOf, which throws IllegalArgumentException when a constant name has no counterpart
        // in the GraphQL enum.
        val facilitatorType = FacilitatorTypes.safeValueOf(typeFacilitator.name)

        val status = CheckoutSessionStatus.valueOf(status.name)

        val platformOrigin = PaymentPlatformOrigin.valueOf(platformOrigin.name)

        val response = usedGraphileClient.mutation(
            CreatePaymentCheckoutSessionMutation(
                typeFacilitator = facilitatorType,
                checkoutFacilitatorId = checkoutFacilitatorId,
                amount = amount,
                currency = currency,
                status = status,
                userId = userId,
                organizationId = organizationId,
                platformOrigin = platformOrigin,
                storeId = storeId
            )
        ).lanteNixExecute()

        // A response without the created session yields null instead of an exception, and then no
        // Stripe relation is attempted.
        val checkoutSessionCreated =
            response.lanteNixData().createPaymentCheckoutSession?.paymentCheckoutSession?.paymentCheckoutSessionFragment
                ?: return null

        // Stripe sessions are additionally linked to the created checkout session
        if (typeFacilitator == PaymentFacilitatorTypes.STRIPE)
            // The relation is created after the session and with no rollback: if this call throws,
            // the session row already exists and the caller sees an exception rather than a
            // result.
            getGraphileClient().mutation(
                CreatePaymentCheckoutStripeRelationMutation(
                    paymentCheckoutSessionId = checkoutSessionCreated.id,
                    stripeCheckoutSessionId = checkoutSessionCreated.checkoutFacilitatorId,
                    userId = userId,
                    organizationId = checkoutSessionCreated.organizationId,
                    storeId = checkoutSessionCreated.storeId
                )
            ).lanteNixExecute()

        return PaymentCheckoutSessionDB(
            id = checkoutSessionCreated.id,
            typeFacilitator = PaymentFacilitatorTypes.toEnumType(checkoutSessionCreated.typeFacilitator.name),
            checkoutFacilitatorId = checkoutSessionCreated.checkoutFacilitatorId,
            amount = checkoutSessionCreated.amount,
            currency = checkoutSessionCreated.currency,
            status = PaymentCheckoutSessionStatus.toEnumType(checkoutSessionCreated.status.name),
            userId = checkoutSessionCreated.userId,
            organizationId = checkoutSessionCreated.organizationId,
            storeId = checkoutSessionCreated.storeId,
            createTime = Instant.parse(checkoutSessionCreated.createTime.toString()),
            updateTime = checkoutSessionCreated.updateTime?.let { Instant.parse(it.toString()) },
            paymentId = checkoutSessionCreated.paymentPaymentsStripeCheckoutSessionsRelation?.paymentPaymentsStripeCheckoutSessionsRelationFragment?.stripeCheckoutSession?.stripeCheckoutSessionFragment?.paymentIntent?.paymentPaymentsStripePaymentIntentsRelation?.paymentPayment?.paymentPaymentFragment?.id,
            platformOrigin = PaymentPlatformOriginTypes.toEnumType(checkoutSessionCreated.platformOrigin.name)
        )
    }

    /**
     * Patches only the status field; Optional.presentIfNotNull always sends it here because status
     * is non-null. Returns null when the server returns no updated session.
     */
    suspend fun updateStatusCheckoutSessionById(
        id: Int,
        status: PaymentCheckoutSessionStatus
    ): PaymentCheckoutSessionDB? {
        val usedGraphileClient = getGraphileClient()

        val response = usedGraphileClient.mutation(
            UpdatePaymentCheckoutSessionMutation(
                input = UpdatePaymentCheckoutSessionInput(
                    patch = PaymentCheckoutSessionPatch(
                        status = Optional.presentIfNotNull(
                            CheckoutSessionStatus.valueOf(status.toString())
                        )
                    ),
                    id = id
                )
            )
        ).lanteNixExecute()

        val checkoutSessionUpdated =
            response.lanteNixData().updatePaymentCheckoutSession?.paymentCheckoutSession?.paymentCheckoutSessionFragment
                ?: return null

        // Built from the fragment the server returns, so the result reflects the stored row, not
        // the requested status.
        return PaymentCheckoutSessionDB(
            id = checkoutSessionUpdated.id,
            typeFacilitator = PaymentFacilitatorTypes.toEnumType(checkoutSessionUpdated.typeFacilitator.name),
            checkoutFacilitatorId = checkoutSessionUpdated.checkoutFacilitatorId,
            amount = checkoutSessionUpdated.amount,
            currency = checkoutSessionUpdated.currency,
            status = PaymentCheckoutSessionStatus.toEnumType(checkoutSessionUpdated.status.name),
            userId = checkoutSessionUpdated.userId,
            organizationId = checkoutSessionUpdated.organizationId,
            storeId = checkoutSessionUpdated.storeId,
            createTime = Instant.parse(checkoutSessionUpdated.createTime.toString()),
            updateTime = checkoutSessionUpdated.updateTime?.let { Instant.parse(it.toString()) },
            paymentId = checkoutSessionUpdated.paymentPaymentsStripeCheckoutSessionsRelation?.paymentPaymentsStripeCheckoutSessionsRelationFragment?.stripeCheckoutSession?.stripeCheckoutSessionFragment?.paymentIntent?.paymentPaymentsStripePaymentIntentsRelation?.paymentPayment?.paymentPaymentFragment?.id,
            platformOrigin  = PaymentPlatformOriginTypes.toEnumType(checkoutSessionUpdated.platformOrigin.name)
        )
    }
}
