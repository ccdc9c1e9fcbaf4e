package com.lantenix.client.model.checkin

/** Someone a ticket can be sent to by phone. */
data class TicketContact(
    val id: Int,
    val storeId: Int,
    val name: String,
    val phoneCode: String?,
    val phoneNumber: String?,
)
