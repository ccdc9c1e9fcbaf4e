package com.lantenix.client.model.checkin

/** What a store took in a date range, by kind of payment. */
data class PaymentsSummary(
    val totalCard: Double,
    val totalCash: Double,
    val totalOther: Double,
    val total: Double,
)
