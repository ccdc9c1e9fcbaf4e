package com.lantenix.client.model.stripe

import kotlinx.datetime.Instant

/** A connected Stripe account as stored. */
data class Account(
    val id: String,
    val businessName: String?,
    val type: StripeAccountsTypes,
    val email: String,
    val userId: String,
    val organizationId: Int?,
    val deleted: Boolean? = null,
    val createTime: Instant,
    val updateTime: Instant? = null,
)
