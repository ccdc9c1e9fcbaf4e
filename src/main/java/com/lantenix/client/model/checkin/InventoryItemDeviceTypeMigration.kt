package com.lantenix.client.model.checkin

import kotlinx.serialization.Serializable

/** A device type link row as the bulk insert takes it in JSON. */
@Serializable
data class InventoryItemDeviceTypeMigration(val inventoryItemId: Int, val deviceType: String)
