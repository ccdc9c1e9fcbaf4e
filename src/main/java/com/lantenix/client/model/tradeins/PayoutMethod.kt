package com.lantenix.client.model.tradeins

import com.lantenix.client.model.tradein.TradeinPaymentsTransactionTypes

/** A way a store pays customers for their trade-ins. */
data class PayoutMethod(
    val id: Int,
    val storeId: Int,
    val type: TradeinPaymentsTransactionTypes,
    val accountNumber: String?,
    val accountUser: String?,
    val isDefault: Boolean,
)
