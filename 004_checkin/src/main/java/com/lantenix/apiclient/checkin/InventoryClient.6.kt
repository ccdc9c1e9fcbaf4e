package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.DeviceBrandConfiguration
import com.lantenix.client.model.checkin.InventoryItem
import com.lantenix.client.model.checkin.InventoryItemOtherDevice
import com.lantenix.client.model.checkin.InventoryItemSku
import com.lantenix.service.graphql.FindSkusByStoreMutation
import com.lantenix.service.graphql.GetDeviceBrandsConfigurationByIdsQuery
import com.lantenix.service.graphql.GetInventoryItemByIdQuery
import com.lantenix.service.graphql.GetInventoryItemsByIdsQuery
import com.lantenix.service.graphql.GetInventorySkusQuery
import com.lantenix.service.graphql.GetOtherInventoryItemsByStoreQuery

// Suspending lookups that fetch inventory items, SKUs, other-device items and device brand
// configurations through the GraphQL client, and map the results to client models.
class InventoryClient {

    /**
     * Returns null when the item or its fragment is absent from the response; failures are left to
     * lanteNixExecute and lanteNixData.
     */
    suspend fun getInventoryItemById(id: Int): InventoryItem? =
        graphileClient.query(GetInventoryItemByIdQuery(id)).lanteNixExecute().lanteNixData().checkinInventoryItem?.checkinInventoryItemFragment?.toInventoryItem()

    /**
     * Goes through mutation rather than query; a missing result yields an empty list, not null.
     */
    suspend fun getSkusByStore(storeId: Int): List<InventoryItemSku> =
        graphileClient.mutation(FindSkusByStoreMutation(storeId)).lanteNixExecute().lanteNixData().findSkusByStore?.checkinInventoryItemSkuses?.map { it.checkinInventoryItemSkusFragment.toInventoryItemSku() } ?: emptyList()

    suspend fun getSkus(storeId: Int, sku: String): List<InventoryItemSku> {
        // The SKU search takes no store argument, so results may span stores; the store
        // restriction comes only from the item lookup that follows.
        val skus = graphileClient.query(GetInventorySkusQuery(sku)).lanteNixExecute().lanteNixData().checkinInventoryItemSkuses?.nodes?.map { it.checkinInventoryItemSkusFragment.toInventoryItemSku() } ?: emptyList()

        // Duplicate item ids from several SKUs collapse here, so each id is sent once; the filter
        // below still keeps every SKU sharing a valid id.
        val inventoryitemIds = skus.map { it.inventoryItemId }.distinct()

        val validItems =
            graphileClient.query(GetInventoryItemsByIdsQuery(inventoryitemIds, storeId))
                .lanteNixExecute()
                .lanteNixData().checkinInventoryItems?.nodes
                ?.map { it.checkinInventoryItemFragment.id }
                ?: emptyList()
        // Keep only SKUs whose inventory item was returned for the store
        return skus.filter { it.inventoryItemId in validItems }
    }

    suspend fun getOtherItemsByStore(storeId: Int): List<InventoryItemOtherDevice> {
        return graphileClient.query(GetOtherInventoryItemsByStoreQuery(storeId)).lanteNixExecute().lanteNixData().checkinInventoryItemOtherDevices?.nodes?.map { it.checkinInventoryItemOtherDeviceFragment.toInventoryItemOtherDevice() } ?: emptyList()
    }

    /**
     * An empty or unmatched id list gives an empty result; order and presence follow the server
     * response, not brandIds.
     */
    suspend fun getDeviceBrandConfigurationsByIds(brandIds: List<Int>): List<DeviceBrandConfiguration> =
        graphileClient.query(GetDeviceBrandsConfigurationByIdsQuery(brandIds)).lanteNixExecute().lanteNixData().checkinDeviceConfigurations?.nodes?.map {
            it.checkinDeviceConfigurationsFragment.toDeviceBrandConfiguration()
        } ?: emptyList()
}
