package com.lantenix.client.model.checkin

import kotlinx.datetime.Instant

/** A part or repair line on a ticket. */
data class TicketInventoryItem(
    val id: Int,
    val ticketId: Int,
    val description: String,
    val quantity: Int,
    val unitPrice: Double,
    val unitCost: Double,
    val includeTax: Boolean,
    val storeId: Int,
    val inventoryItemId: Int? = null,
    val checkinId: Int? = null,
    val createdOn: Instant? = null,
    val inventoryItemCategory: InventoryItem? = null,
    val checkIn: CheckIn? = null,
)
