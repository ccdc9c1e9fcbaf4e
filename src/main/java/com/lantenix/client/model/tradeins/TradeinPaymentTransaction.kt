package com.lantenix.client.model.tradeins

import com.lantenix.client.model.tradein.TradeinPaymentsTransactionTypes
import kotlinx.datetime.Instant

/** A payment made to a customer for a trade-in. */
data class TradeinPaymentTransaction(
    val id: Int,
    val storeId: Int,
    val tradeinId: Int,
    val type: TradeinPaymentsTransactionTypes,
    val amount: Double,
    val uuid: String,
    val voucherEmailRecipient: String?,
    val additionalDetails: String?,
    val createdOn: Instant,
)
