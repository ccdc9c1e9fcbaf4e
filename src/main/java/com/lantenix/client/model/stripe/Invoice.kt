package com.lantenix.client.model.stripe

import kotlinx.datetime.Instant

/** A Stripe invoice as stored. */
data class Invoice(
    val id: String,
    val customerId: String,
    val accountId: String,
    val subscriptionId: String?,
    val status: StripeInvoiceStatus,
    val userId: String?,
    val createTime: Instant,
    val updateTime: Instant? = null,
)
