package com.lantenix.client.model.device

/** The battery module of a device test. */
data class DeviceBatteryStatusInfo(
    val temperature: String? = null,
    val batteryLevel: String? = null,
    val chargeTimes: String? = null,
    val lastUpdated: String? = null,
    val chargeMode: String? = null,
    val status: String? = null,
    val batteryHealth: String? = null,
)
