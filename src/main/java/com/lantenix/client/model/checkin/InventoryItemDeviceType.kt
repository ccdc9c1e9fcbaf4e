package com.lantenix.client.model.checkin

import com.lantenix.client.model.device.DeviceTypes

/** A kind of device an inventory item fits. */
data class InventoryItemDeviceType(val inventoryItemId: Int, val type: DeviceTypes)
