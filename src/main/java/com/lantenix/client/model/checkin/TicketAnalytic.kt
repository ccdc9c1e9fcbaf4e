package com.lantenix.client.model.checkin

/** How many of a store's tickets have one payment status, and their share. */
data class TicketAnalytic(
    val paymentStatus: CheckinPaymentStatus,
    val total: Int,
    val percentage: Double,
)
