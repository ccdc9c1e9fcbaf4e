package com.lantenix.client.model.stripe

import kotlinx.datetime.Instant

/** A Stripe terminal location (where card readers stand). */
data class TerminalLocation(
    val id: String,
    val displayName: String,
    val country: String,
    val state: String?,
    val city: String?,
    val addressLine1: String,
    val addressLine2: String?,
    val postalCode: String?,
    val deleted: Boolean,
    val accountId: String,
    val userId: String?,
    val createTime: Instant,
    val updateTime: Instant?,
)
