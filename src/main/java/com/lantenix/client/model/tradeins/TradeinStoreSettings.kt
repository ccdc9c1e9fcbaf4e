package com.lantenix.client.model.tradeins

/** A store's trade-in settings: quote SMS texts, payment info and the payouts it allows. */
data class TradeinStoreSettings(
    val id: Int,
    val storeId: Int,
    val quotesInitialSms: String?,
    val quotesRetargetSms: String?,
    val paymentInfo: String?,
    val notes: String?,
    val allowVouchers: Boolean,
    val allowCash: Boolean,
    val allowOther: Boolean = false,
)
