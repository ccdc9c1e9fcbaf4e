package com.lantenix.client.model.checkin

import kotlinx.serialization.Serializable

/** A SKU row as the bulk insert takes it in JSON. */
@Serializable
data class InventorySkuMigration(val inventoryItemId: Int, val sku: String)
