package com.lantenix.client.model.tradeins

import com.lantenix.client.model.tradein.TradeinGradingTypes
import kotlinx.serialization.json.JsonElement

/** A trade-in whose guaranteed price has run out and is to be priced again. */
data class PricingCheckTradeIn(
    val id: Int,
    val testId: Int?,
    val guaranteedPrice: Double,
    val grade: TradeinGradingTypes,
    val deviceModel: String?,
    val countryCode: String,
    val organizationId: Int?,
    val storeId: Int,
    val isCarrierLocked: Boolean,
    val prolog: JsonElement?,
    val testCosmetics: JsonElement,
    val activityFeedCount: Int,
    val isOriginalOemSPencilIncluded: Boolean,
)
