package com.lantenix.client.model.checkin

import kotlinx.serialization.Serializable

/** An inventory item row as the bulk insert takes it in JSON (deviceGroupId is the store). */
@Serializable
data class InventoryItemBulk(
    val deviceGroupId: Int,
    val category: String,
    val name: String,
    val partType: String?,
    val otherPartId: Int?,
    val trackInventory: Boolean,
    val onShelf: Int,
    val inOrders: Int,
    val unitCost: Double,
    val sellingPrice: Double,
    val isActive: Boolean,
    val taxable: Boolean,
)
