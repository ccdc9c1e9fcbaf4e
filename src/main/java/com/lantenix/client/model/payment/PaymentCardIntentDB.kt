package com.lantenix.client.model.payment

import com.lantenix.client.model.stripe.PaymentIntent
import kotlinx.datetime.Instant

/** A card-present payment intent taken on a terminal and, for Stripe, the Stripe intent. */
data class PaymentCardIntentDB(
    val id: Int,
    val typeFacilitator: PaymentFacilitatorTypes,
    val paymentIntentFacilitatorId: String,
    val amount: Double,
    val currency: String,
    val userId: String,
    val organizationId: Int,
    val storeId: Int,
    val platformOrigin: PaymentPlatformOriginTypes,
    val createTime: Instant,
    val updateTime: Instant?,
    val terminalId: Int?,
    val stripePaymentIntent: PaymentIntent?,
)
