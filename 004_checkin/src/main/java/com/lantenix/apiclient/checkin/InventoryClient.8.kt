package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.InventoryItem
import com.lantenix.client.model.checkin.InventoryItemBrand
import com.lantenix.client.model.checkin.InventoryItemDeviceModel
import com.lantenix.client.model.checkin.InventoryItemDeviceType
import com.lantenix.client.model.checkin.InventoryItemOtherPart
import com.lantenix.client.model.checkin.InventoryItemSku
import com.lantenix.client.model.checkin.BulkInventoryItem
import com.lantenix.client.model.device.DeviceBrand
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.service.graphql.DeleteInventoryItemDeviceTypeMutation
import com.lantenix.service.graphql.GetInventoryItemsDeviceTypeQuery
import com.lantenix.service.graphql.fragment.CheckinInventoryItemDeviceTypeFragment
import kotlinx.coroutines.coroutineScope

class InventoryClient {

    // Creates or updates the item; for a newly created item, also adds its device types,
    // SKUs, brands and models. Returns the id reported by createOrUpdateInventoryItem.
    internal suspend fun createBulkInventoryItem(
        item: InventoryItem,
        deviceBrands: List<DeviceBrand>,
        deviceModels: List<DeviceModel>,
        deviceTypes: List<DeviceTypes>,
        skus: List<String>
    ): Int {
        // The other-part record is sent with inventoryItemId 0 and before the item is saved, so it
        // is never tied to the id returned below. It is created even when that save fails.
        if (item.otherPartType != null) {
            createInventoryItemOtherPart(
                item = InventoryItemOtherPart(
                    inventoryItemId = 0,
                    storeId = item.storeId,
                    category = item.category,
                    otherPartType = item.otherPartType!!
                )
            )
        }
        val inventoryItemId = createOrUpdateInventoryItem(item)

        // A result of 0 means no item was created, so nothing may be linked to it. A nonzero
        // item.id means an update, and its existing links are left as they are rather than added
        // again.
        if (inventoryItemId == 0 || item.id != 0) {
            return inventoryItemId
        }
        // Links are created one at a time, in list order. An empty list adds nothing, and a
        // duplicate entry is sent twice.
        deviceTypes.forEach { deviceType ->
            createInventoryItemDeviceType(
                item = InventoryItemDeviceType(
                    inventoryItemId = inventoryItemId,
                    type = deviceType
                )
            )
        }
        skus.forEach { sku ->
            createInventoryItemSku(
                item = InventoryItemSku(
                    inventoryItemId = inventoryItemId,
                    sku = sku
                )
            )
        }
        deviceBrands.forEach { brand ->
            createInventoryItemBrand(
                item = InventoryItemBrand(
                    inventoryItemId = inventoryItemId,
                    brandId = brand.id
                )
            )
        }
        deviceModels.forEach { model ->
            createInventoryItemDeviceModel(
                item = InventoryItemDeviceModel(
                    inventoryItemId = inventoryItemId,
                    model = model
                )
            )
        }

        return inventoryItemId
    }

    /**
     * Runs inside coroutineScope, so a failure in any child cancels the rest and is rethrown here.
     */
    suspend fun bulkInsertInventoryItems(items: List<BulkInventoryItem>): List<Unit> =
        coroutineScope(InventoryClientBulkInsertInventoryItemsClosure2(items, this))

    // Removes every device type currently linked to the given inventory item.
    private suspend fun deleteInventoryItemDeviceType(inventoryItemId: Int) {
        val response = lanteNixExecute(
            call = getGraphileClient().query(query = GetInventoryItemsDeviceTypeQuery(inventoryItemId = inventoryItemId))
        )
        val inventoryItemDeviceTypes = lanteNixData(response)?.checkinInventoryItemDeviceTypes

        // A missing response, connection or node list gives an empty list, so nothing is deleted.
        val deviceTypes = inventoryItemDeviceTypes?.nodes?.map { it.checkinInventoryItemDeviceTypeFragment } ?: emptyList()

        // Each link is deleted by the pair of item id and type, one mutation per type. A failure
        // partway through leaves the remaining links in place.
        deviceTypes.forEach { deviceType: CheckinInventoryItemDeviceTypeFragment ->
            lanteNixExecute(
                call = getGraphileClient().mutation(
                    mutation = DeleteInventoryItemDeviceTypeMutation(
                        inventoryItemId = inventoryItemId,
                        type = deviceType.type
                    )
                )
            )
        }
    }

}
