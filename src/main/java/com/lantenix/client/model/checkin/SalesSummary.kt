package com.lantenix.client.model.checkin

/** A store's invoiced sales in a date range. */
data class SalesSummary(
    val grossSales: Double,
    val discounts: Double,
    val netSales: Double,
    val taxes: Double,
    val totalSales: Double,
    val totalCosts: Double,
    val profit: Double,
)
