package com.lantenix.client.model.core

import kotlinx.datetime.Instant

/** One entry of a customer's activity timeline: a ticket, trade-in or quote by its uuid. */
data class CustomerActivity(
    val activityType: CustomerActivityType,
    val id: String,
    val createdOn: Instant?,
)
