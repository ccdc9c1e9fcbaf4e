package com.lantenix.client.model.checkin

import com.lantenix.client.model.core.Customer
import com.lantenix.client.model.core.Store
import com.lantenix.client.model.device.DeviceBrand
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.leads.LeadStatuses
import kotlinx.datetime.Instant

/** A repair a store booked for its customer at a repair shop; checkInId is the check-in it became. */
data class Lead(
    val id: Int,
    val uuid: String,
    val storeId: Int,
    val organizationId: Int,
    val status: LeadStatuses?,
    val customerId: Int?,
    val repairShopId: Int?,
    val deviceBrandId: Int?,
    val deviceModelId: Int?,
    val deviceType: DeviceTypes?,
    val deviceImei: String?,
    val deviceIssues: String?,
    val appointmentDate: Instant?,
    val customer: Customer,
    val repairShop: Store?,
    val deviceBrand: DeviceBrand?,
    val deviceModel: DeviceModel?,
    val creationTime: Instant,
    val store: Store?,
    val checkInId: String? = null,
    val notes: String? = null,
)

/** A lead status as the lead searches give it, by name. */
fun String.toLeadStatuses(): LeadStatuses = LeadStatuses.valueOf(this)
