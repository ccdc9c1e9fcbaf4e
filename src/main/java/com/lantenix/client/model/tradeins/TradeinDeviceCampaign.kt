package com.lantenix.client.model.tradeins

import com.lantenix.client.model.device.DeviceTypes

/** A device an organization buys at a campaign's super value, and what is collected for it. */
data class TradeinDeviceCampaign(
    val id: String,
    val organizationId: Int,
    val countryCode: String,
    val deviceBrand: String,
    val deviceModel: String,
    val deviceCapacity: String,
    val applyToCapacity: Boolean,
    val applyToBrand: Boolean,
    val applyToModel: Boolean,
    val superValue: Double,
    val imeiCollection: Boolean,
    val imeiValidation: Boolean,
    val serialNumberCollection: Boolean,
    val serialNumberValidation: Boolean,
    val eanCollection: Boolean,
    val eanValidation: Boolean,
    val marketingName: String?,
    val active: Boolean,
    val deviceType: DeviceTypes,
)
