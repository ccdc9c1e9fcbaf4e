package com.lantenix.client.model.checkin

/** How many of a store's check-ins have one status, and their share. */
data class CheckinAnalytic(
    val status: Int,
    val total: Int,
    val percentage: Double,
)
