package com.lantenix.client.model.tradeins

import com.lantenix.client.model.device.DeviceCarrierModes
import com.lantenix.client.model.tradein.TradeinGradingTypes

/** The price of one device capacity at one grade and carrier mode, with its deductions. */
data class TradeInPricing(
    val id: Int,
    val grade: TradeinGradingTypes,
    val price: Double,
    val backDamageDeduction: Double?,
    val financeSmallCarrierDeduction: Double?,
    val organizationId: Int?,
    val country: String,
    val modelCapacity: Int,
    val modelCapacityName: String,
    val deviceModelId: Int,
    val carrierMode: DeviceCarrierModes,
    val notWorking: Double?,
    val publicPrice: Double,
    val deviceModelCapacityId: Int,
    val oemSPenDeduction: Double?,
)
