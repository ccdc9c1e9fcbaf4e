package com.lantenix.client.model.stripe

import kotlinx.datetime.Instant

/** A Stripe customer of an account as stored. */
data class Customer(
    val id: String,
    val name: String?,
    val email: String,
    val deleted: Boolean? = null,
    val accountId: String,
    val defaultPaymentMethodId: String? = null,
    val userId: String?,
    val createTime: Instant,
    val updateTime: Instant? = null,
)
