package com.lantenix.client.model.checkin

import com.lantenix.client.model.device.DeviceTypes
import kotlinx.datetime.Instant

/** A lead to book: the store's customer, the repair shop and the device to repair. */
data class CreateLead(
    val storeId: Int,
    val organizationId: Int,
    val customerId: Int?,
    val repairShopId: Int?,
    val deviceType: DeviceTypes,
    val deviceBrandId: Int? = null,
    val deviceModelId: Int? = null,
    val deviceImei: String? = null,
    val deviceIssues: String? = null,
    val appointmentDate: Instant? = null,
    val notes: String? = null,
)
