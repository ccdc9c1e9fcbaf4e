package com.lantenix.client.model.tradeins

import com.lantenix.client.model.core.StoreHour

/** What a quote's SMS to the customer is written from: the offer, the store and the customer. */
data class TradeinQuoteSmsData(
    val id: Int,
    val offer: Double,
    val storeName: String?,
    val storePhoneNumber: String?,
    val storeAddress1: String?,
    val storeAddress2: String?,
    val storeZipCode: String?,
    val storeStateCode: String?,
    val storeQuotesInitialSms: String?,
    val storeQuotesRetargetSms: String?,
    val storeCurrencyPrefix: String?,
    val deviceModelName: String?,
    val customerName: String?,
    val customerPhoneCode: String?,
    val customerPhoneNumber: String?,
    val zoneId: String?,
    val storeHours: List<StoreHour>,
    val storeId: Int,
)
