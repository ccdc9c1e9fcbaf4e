package com.lantenix.client.model.tradeins

import com.lantenix.client.model.tradein.TradeinTabletManualTestTypes

/** A manual check of a tablet during a trade-in and what it takes off the price. */
data class TradeinTabletManualTest(
    val id: Int,
    val description: String,
    val reduction: Int,
    val storeId: Int,
    val tradeinId: Int,
    val tradeinManualTestType: TradeinTabletManualTestTypes,
)
