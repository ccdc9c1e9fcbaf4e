package com.lantenix.client.model.checkin

import kotlinx.datetime.Instant

/** One invoiced line of the sales report. */
data class SalesDetail(
    val description: String,
    val grossSale: Double,
    val invoiceCreatedOn: Instant?,
    val lineDiscount: Double,
    val netSale: Double,
    val orderDiscount: Double,
    val saleId: String,
    val tax: Double,
    val totalSale: Double,
    val cost: Double,
    val invoiceUuId: String,
)
