package com.lantenix.client.model.checkin

/** A SKU of an inventory item. */
data class InventoryItemSku(val inventoryItemId: Int, val sku: String)
