package com.lantenix.client.model.checkin

/** A brand's check-in setting for one feature. */
data class DeviceBrandConfiguration(val brandId: Int, val type: CheckinFeatureTypes, val openField: String?)
