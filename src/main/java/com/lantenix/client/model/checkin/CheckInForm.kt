package com.lantenix.client.model.checkin

import com.lantenix.client.model.device.DeviceTypes
import kotlinx.datetime.Instant

/** What the customer told the store when a device was checked in. */
data class CheckInForm(
    val checkInId: Int,
    val storeId: Int,
    val deviceType: DeviceTypes,
    val location: String,
    val mainProblem: String = "",
    val moreDetailsIssue: String = "",
    val additionalAccessories: String = "",
    val accessoriesLeft: String = "",
    val password: String = "",
    val passwordType: CheckinPasswordTypes? = null,
    val reasonYouCannotTestTheDevice: String? = null,
    val color: String? = null,
    val isBackGlassCracked: Boolean? = null,
    val canYouTestTheDevice: Boolean? = null,
    val wasDeviceInContactWithLiquids: Boolean? = null,
    val wasDevicePreviouslyRepaired: Boolean? = null,
    val createdOn: Instant? = null,
)
