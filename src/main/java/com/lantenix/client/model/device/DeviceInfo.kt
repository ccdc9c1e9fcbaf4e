package com.lantenix.client.model.device

/** Brand, model and capacity behind a model capacity id. */
data class DeviceInfo(val brandName: String, val modelName: String, val capacityName: String)
