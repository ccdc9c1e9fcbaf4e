package com.lantenix.client.model.checkin

import com.lantenix.client.model.device.DeviceTypes

/**
 * An item moved to another category and part type (a known one or a store's own name; null keeps
 * the item's), with the device types, brands and models it fits from then on.
 */
data class MoveInventoryItem(
    val item: InventoryItem,
    val category: CheckinInventoryCategories,
    val partType: String?,
    val deviceTypes: List<DeviceTypes>,
    val brandNames: List<String>,
    val modelNames: List<String>,
)
