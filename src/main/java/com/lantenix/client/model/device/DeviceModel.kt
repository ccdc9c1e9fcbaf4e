package com.lantenix.client.model.device

/** A device model; modelNumbers is the stored comma-separated list split up. */
data class DeviceModel(
    val id: Int,
    val brandId: Int,
    val name: String,
    val type: DeviceTypes,
    val sortOrder: Int,
    val modelNumbers: List<String>,
    val brandName: String? = null,
    val colors: List<String> = listOf(),
)
