package com.lantenix.client.model.device

/** A row of an organization's issue price list, or one step of its drill-down. */
data class OrganizationDeviceIssuePriceModel(
    val deviceTypes: DeviceTypes,
    val brandId: Int,
    val brandName: String?,
    val modelName: String? = null,
    val issue: String? = null,
    val price: Double? = null,
    val active: Boolean? = null,
)
