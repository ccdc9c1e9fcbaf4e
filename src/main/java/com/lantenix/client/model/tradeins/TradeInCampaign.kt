package com.lantenix.client.model.tradeins

/** The campaign device a trade-in was taken under. */
data class TradeInCampaign(
    val tradeinId: Int,
    val brand: String?,
    val deviceModel: String?,
    val capacity: String?,
    val imei: String?,
    val serialNumber: String?,
    val ean: String?,
    val initialOffer: Double?,
    val superValue: Double?,
    val storeId: Int,
    val marketingName: String?,
    val sku: String?,
    val imeiSnValidated: Boolean,
)
