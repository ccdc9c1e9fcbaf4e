package com.lantenix.client.model.checkin

/** A ticket's line totals. */
data class TicketRepairsTotal(
    val subtotal: Double,
    val discountTotal: Double,
    val taxTotal: Double,
    val total: Double,
)
