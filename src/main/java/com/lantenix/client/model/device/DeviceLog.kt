package com.lantenix.client.model.device

/** A log file registered for a device test. */
data class DeviceLog(val id: Int, val storeId: Int, val testId: Int, val filename: String)
