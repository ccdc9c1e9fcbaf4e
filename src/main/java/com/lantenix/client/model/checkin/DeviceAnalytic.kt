package com.lantenix.client.model.checkin

import com.lantenix.client.model.device.DeviceTypes

/** How many checked-in devices are of one type, their share and their model names. */
data class DeviceAnalytic(
    val modelNames: List<String>,
    val deviceType: DeviceTypes,
    val count: Int,
    val percentage: Double,
)
