package com.lantenix.client.model.checkin

import kotlinx.datetime.Instant

/** When a check-in's status last changed and when its next SMS and e-mail alerts are due. */
data class CheckInNotification(
    val checkInId: Int,
    val lastStatusUpdate: Instant,
    val nextSmsNotificationDate: Instant?,
    val nextEmailNotificationDate: Instant?,
)
