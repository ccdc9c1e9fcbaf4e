package com.lantenix.client.model.tradeins

import com.lantenix.client.model.device.DeviceCarrierModes
import com.lantenix.client.model.tradein.TradeinGradingTypes

/** What a trade-in price is looked up by, and which deductions apply to it. */
data class PricingData(
    val grade: TradeinGradingTypes,
    val organizationId: Int,
    val name: String,
    val country: String,
    val capacity: Int,
    val carrierMode: DeviceCarrierModes,
    val applyBackDamageDeduction: Boolean,
    val smallCarrierDeduction: Boolean,
    val applyOemPenDeduction: Boolean,
)
