package com.lantenix.client.model.checkin

/** A device brand an inventory item fits. */
data class InventoryItemBrand(val inventoryItemId: Int, val brandId: Int)
