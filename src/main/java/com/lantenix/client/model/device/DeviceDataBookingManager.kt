package com.lantenix.client.model.device

/** One priced model and issue of a store, with its type and brand. */
data class DeviceDataBookingManager(
    val deviceTypeName: String,
    val brandId: Int,
    val brandName: String,
    val modelId: Int,
    val modelName: String,
    val issueId: Int,
    val issueName: String,
    val price: Double?,
    val ignorePrice: Boolean,
    val sortOrder: Int?,
)
