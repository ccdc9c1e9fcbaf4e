package com.lantenix.client.model.stripe

import kotlinx.datetime.Instant

/** A Stripe payment intent as stored. */
data class PaymentIntent(
    val id: String,
    val customerId: String?,
    val accountId: String,
    val status: StripePaymentIntentStatus,
    val paymentMethodId: String? = null,
    val userId: String?,
    val createTime: Instant,
    val updateTime: Instant? = null,
    val referenceId: String?,
)
