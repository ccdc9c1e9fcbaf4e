package com.lantenix.client.model.stripe

import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

/** A Stripe checkout session as stored. */
data class CheckoutSession(
    val id: String,
    val customerId: String?,
    val email: String?,
    val mode: StripeCheckoutSessionModeTypes,
    val status: StripeCheckoutSessionStatus,
    val subscriptionId: String? = null,
    val setupIntentId: String? = null,
    val paymentIntentId: String? = null,
    val paymentStatus: StripeCheckoutSessionPaymentStatus,
    val userId: String?,
    val accountId: String,
    val createTime: Instant,
    val updateTime: Instant? = null,
    val referenceId: String?,
    val metadata: JsonElement?,
)
