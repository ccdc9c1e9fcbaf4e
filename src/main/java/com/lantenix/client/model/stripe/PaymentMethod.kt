package com.lantenix.client.model.stripe

import kotlinx.datetime.Instant

/** A Stripe payment method as stored. */
data class PaymentMethod(
    val id: String,
    val customerId: String?,
    val userId: String?,
    val createTime: Instant,
    val updateTime: Instant? = null,
    val accountId: String,
)
