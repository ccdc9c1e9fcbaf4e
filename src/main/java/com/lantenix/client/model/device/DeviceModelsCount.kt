package com.lantenix.client.model.device

/** One page of a model search and how many models it holds. */
data class DeviceModelsCount(val count: Int, val deviceModels: List<DeviceModel>)
