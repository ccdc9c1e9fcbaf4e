package com.lantenix.client.model.checkin

/** The tax collected at one tax rate. */
data class TaxSummary(
    val taxes: Double,
    val totalTaxes: Double,
)
