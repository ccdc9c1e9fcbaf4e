package com.lantenix.client.model.checkin

/** The outcome of registering a device with its test: the stored ids, or nulls and false. */
data class CheckInCreation(
    val checkInId: Int?,
    val testId: Int?,
    val success: Boolean,
)
