package com.lantenix.client.model.stripe

import kotlinx.datetime.Instant

/** A Stripe subscription as stored. */
data class Subscription(
    val id: String,
    val customerId: String,
    val defaultPaymentMethodId: String?,
    val status: StripeSubscriptionStatus,
    val accountId: String,
    val userId: String?,
    val createTime: Instant,
    val updateTime: Instant? = null,
)
