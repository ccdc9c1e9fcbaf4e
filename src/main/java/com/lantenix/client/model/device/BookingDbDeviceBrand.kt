package com.lantenix.client.model.device

/** A brand offered for one device type. */
data class BookingDbDeviceBrand(val id: Int, val name: String, val deviceTypes: DeviceTypes)
