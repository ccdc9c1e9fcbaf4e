package com.lantenix.client.model.checkin

/** A device a store names itself, outside the brand and model catalogue. */
data class InventoryItemOtherDevice(val id: Int = 0, val storeId: Int, val deviceName: String)
