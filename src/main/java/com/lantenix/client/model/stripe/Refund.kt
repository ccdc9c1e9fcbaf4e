package com.lantenix.client.model.stripe

import kotlinx.datetime.Instant

/** A Stripe refund as stored. */
data class Refund(
    val id: String,
    val typeReason: StripeRefundReasonTypes,
    val status: StripeRefundStatus,
    val chargeId: String?,
    val paymentIntentId: String?,
    val customerId: String?,
    val accountId: String,
    val userId: String?,
    val createTime: Instant,
    val updateTime: Instant?,
)
