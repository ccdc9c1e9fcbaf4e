package com.lantenix.client.model.checkin

import kotlinx.datetime.Instant

/** An uploaded file of a ticket, linked to the activity feed entry that shows it. */
data class CheckInFile(
    val id: Int,
    val storeId: Int,
    val fileName: String,
    val fileUrl: String,
    val uploadDate: Instant,
    val activityFeedId: Int?,
)
