package com.lantenix.client.model.checkin

import com.lantenix.client.model.device.DeviceTest
import com.lantenix.client.model.device.DeviceTestTypes
import com.lantenix.client.model.device.DeviceTypes
import kotlinx.datetime.Instant

/** One device checked in on a ticket, with its form, tests and next status notifications. */
data class CheckIn(
    val id: Int,
    val uuid: String,
    val storeId: Int,
    val deviceType: DeviceTypes,
    val testType: DeviceTestTypes,
    val status: Int,
    val ticketId: Int = 0,
    val branchId: Int = 0,
    val createdOn: Instant? = null,
    val tag: String? = null,
    val form: CheckInForm? = null,
    val tests: List<DeviceTest> = emptyList(),
    val nextNotifications: CheckInNotification? = null,
)
