package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.DeviceBrandConfiguration
import com.lantenix.client.model.checkin.InventoryItemBrand
import com.lantenix.client.model.checkin.InventoryItemDeviceModel
import com.lantenix.client.model.checkin.InventoryItemDeviceType
import com.lantenix.client.model.checkin.InventoryItemOtherDevice
import com.lantenix.client.model.checkin.InventoryItemOtherPart
import com.lantenix.client.model.checkin.InventoryItemSku
import com.lantenix.service.graphql.InsertInventoryItemBrandMutation
import com.lantenix.service.graphql.InsertInventoryItemDeviceModelMutation
import com.lantenix.service.graphql.InsertInventoryItemDeviceTypeMutation
import com.lantenix.service.graphql.InsertInventoryItemOtherDeviceMutation
import com.lantenix.service.graphql.InsertInventoryItemOtherPartMutation
import com.lantenix.service.graphql.InsertInventoryItemSkuMutation
import com.lantenix.service.graphql.InsertOrUpdateDeviceBrandConfigurationMutation

// Suspending functions that send insert and update mutations for inventory items
// and device brand configurations, then read back the new row id (0 when absent).
class InventoryClient {

    suspend fun createInventoryItemBrand(item: InventoryItemBrand): Int {
        val response = getGraphileClient().mutation(
            InsertInventoryItemBrandMutation(
                item.inventoryItemId,
                item.brandId
            )
        ).lanteNixExecute()

        // lanteNixData() is read right after lanteNixExecute(), so any failure handling lives in
        // those two helpers, not here.
        val data = response.lanteNixData()
        // A null payload comes back as 0, so callers cannot tell a missing id from a real id of 0;
        // treat 0 as "no row created".
        return data.insertCheckinInventoryItemBrands?.integer ?: 0
    }

    suspend fun createInventoryItemDeviceType(item: InventoryItemDeviceType): Int {
        val response = getGraphileClient().mutation(
            InsertInventoryItemDeviceTypeMutation(
                item.inventoryItemId,
                item.type.toString()
            )
        ).lanteNixExecute()

        val data = response.lanteNixData()
        return data.insertCheckinInventoryItemDeviceTypes?.integer ?: 0
    }

    suspend fun createInventoryItemDeviceModel(item: InventoryItemDeviceModel): Int {
        val response = getGraphileClient().mutation(
            InsertInventoryItemDeviceModelMutation(
                item.inventoryItemId,
                item.model.id
            )
        ).lanteNixExecute()

        val data = response.lanteNixData()
        return data.insertCheckinInventoryItemDeviceModels?.integer ?: 0
    }

    suspend fun createInventoryItemOtherDevice(item: InventoryItemOtherDevice): Int {
        // Keyed by storeId rather than an inventory item id, so this row is tied to a store and
        // not to an existing inventory item.
        val response = getGraphileClient().mutation(
            InsertInventoryItemOtherDeviceMutation(
                item.storeId,
                item.deviceName
            )
        ).lanteNixExecute()

        val data = response.lanteNixData()
        return data.insertCheckinInventoryItemOtherDevices?.integer ?: 0
    }

    suspend fun createInventoryItemSku(item: InventoryItemSku): Int {
        val response = getGraphileClient().mutation(
            InsertInventoryItemSkuMutation(
                item.inventoryItemId,
                item.sku
            )
        ).lanteNixExecute()

        val data = response.lanteNixData()
        return data.insertCheckinInventoryItemSkus?.integer ?: 0
    }

    /**
     * Returns Unit, unlike the other inserts: the id in insertCheckinInventoryItemOtherParts is
     * read but never returned, so callers get no row id from this call.
     */
    suspend fun createInventoryItemOtherPart(item: InventoryItemOtherPart) {
        val response = getGraphileClient().mutation(
            InsertInventoryItemOtherPartMutation(
                item.storeId,
                item.category.toString(),
                item.name
            )
        ).lanteNixExecute()
        val data = response.lanteNixData()
        data.insertCheckinInventoryItemOtherParts
    }

    /**
     * One mutation covers both insert and update, so calling it again for the same brand and type
     * is expected to update rather than add a row; 0 means no id was returned.
     */
    suspend fun createOrUpdateDeviceBrandConfiguration(item: DeviceBrandConfiguration): Int {
        val response = getGraphileClient().mutation(
            InsertOrUpdateDeviceBrandConfigurationMutation(
                item.brandId,
                item.type.toString(),
                item.openField
            )
        ).lanteNixExecute()

        val data = response.lanteNixData()
        return data.insertOrUpdateDeviceBrandConfiguration?.integer ?: 0
    }
}
