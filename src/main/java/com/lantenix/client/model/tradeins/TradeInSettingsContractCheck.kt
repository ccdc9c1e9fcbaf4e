package com.lantenix.client.model.tradeins

/** A check an organization puts on its trade-in contracts in one country. */
data class TradeInSettingsContractCheck(
    val id: Int,
    val organizationId: Int,
    val countryCode: String,
    val description: String,
    val required: Boolean,
)
