package com.lantenix.client.model.device

/** A store's repair price for one model and issue. */
data class DeviceIssuePricing(
    val storeId: Int,
    val modelId: Int,
    val modelName: String?,
    val issueId: Int,
    val issueName: String?,
    val price: Double?,
    val ignorePrice: Boolean,
)
