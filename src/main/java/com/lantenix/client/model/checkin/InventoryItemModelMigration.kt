package com.lantenix.client.model.checkin

import kotlinx.serialization.Serializable

/** A device model link row as the bulk insert takes it in JSON. */
@Serializable
data class InventoryItemModelMigration(val inventoryItemId: Int, val deviceModelId: Int)
