package com.lantenix.client.model.checkin

import com.lantenix.client.model.device.DeviceTypes

/**
 * An item of a migration: its part type is the name of a known part type or a store's own, its
 * brands and models go by name.
 */
data class BulkInventoryItem(
    val storeId: Int,
    val category: CheckinInventoryCategories,
    val name: String,
    val partType: String,
    val trackInventory: Boolean,
    val onShelf: Int,
    val inOrders: Int,
    val unitCost: Double,
    val sellingPrice: Double,
    val taxable: Boolean,
    val deviceTypes: List<DeviceTypes> = listOf(),
    val brandNames: List<String> = listOf(),
    val modelNames: List<String> = listOf(),
    val skus: List<String> = listOf(),
)
