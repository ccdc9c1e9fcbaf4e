package com.lantenix.client.model.stripe

import kotlinx.datetime.Instant

/** A Stripe card reader at a terminal location. */
data class TerminalReader(
    val id: String,
    val label: String?,
    val locationId: String,
    val deviceType: StripeTerminalReaderTypes,
    val serialNumber: String,
    val deleted: Boolean,
    val accountId: String,
    val userId: String?,
    val createTime: Instant,
    val updateTime: Instant?,
)
