package com.lantenix.client.model.checkin

/** Someone a ticket can be sent to by phone; ticketId is the ticket it belongs to, where it has one. */
data class TicketContact(
    val id: Int,
    val storeId: Int,
    val name: String,
    val phoneCode: String?,
    val phoneNumber: String?,
    val ticketId: Int = 0,
)
