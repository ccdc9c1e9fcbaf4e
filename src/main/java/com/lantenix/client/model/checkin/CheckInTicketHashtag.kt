package com.lantenix.client.model.checkin

import kotlinx.datetime.Instant

/** A hashtag taken from a ticket's comments. */
data class CheckInTicketHashtag(
    val id: Int,
    val createdOn: Instant,
    val tag: String,
    val storeId: Int,
    val ticketId: Int,
)
