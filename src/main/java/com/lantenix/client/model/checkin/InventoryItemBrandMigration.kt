package com.lantenix.client.model.checkin

import kotlinx.serialization.Serializable

/** A brand link row as the bulk insert takes it in JSON. */
@Serializable
data class InventoryItemBrandMigration(val inventoryItemId: Int, val deviceBrandId: Int)
