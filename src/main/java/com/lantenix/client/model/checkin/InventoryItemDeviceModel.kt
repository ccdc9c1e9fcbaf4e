package com.lantenix.client.model.checkin

import com.lantenix.client.model.device.DeviceModel

/** A device model an inventory item fits. */
data class InventoryItemDeviceModel(val inventoryItemId: Int, val model: DeviceModel)
