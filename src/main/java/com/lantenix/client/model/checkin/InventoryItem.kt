package com.lantenix.client.model.checkin

import com.lantenix.client.model.device.DeviceModel
import kotlinx.datetime.Instant

/**
 * A store's inventory item; id 0 is an item not saved yet. A part has a [partType] or, when it is
 * none of the known ones, an [otherPartType] named by the store.
 */
data class InventoryItem(
    val id: Int = 0,
    val storeId: Int,
    val category: CheckinInventoryCategories,
    val name: String,
    val partType: CheckinInventoryPartTypes? = null,
    val otherPartType: String? = null,
    val trackInventory: Boolean,
    val onShelf: Int,
    val inOrders: Int,
    val unitCost: Double,
    val sellingPrice: Double,
    val enabled: Boolean = true,
    val taxable: Boolean,
    val createdOn: Instant? = null,
    val skus: List<String> = listOf(),
    val deviceModels: List<DeviceModel> = listOf(),
)
