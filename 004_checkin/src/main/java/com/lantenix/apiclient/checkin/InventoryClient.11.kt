package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckinInventoryCategories
import com.lantenix.client.model.checkin.CheckinInventoryPartTypes
import com.lantenix.client.model.checkin.InventoryItem
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.service.graphql.BulkInsertInventoryItemBrandsMutation
import com.lantenix.service.graphql.BulkInsertInventoryItemDeviceModelsMutation
import com.lantenix.service.graphql.BulkInsertInventoryItemDeviceTypesMutation
import com.lantenix.service.graphql.BulkInsertInventoryItemsMutation
import com.lantenix.service.graphql.BulkInsertInventoryItemsNoIdsMutation
import com.lantenix.service.graphql.GetInventoryItemByIdQuery
import com.lantenix.service.graphql.GetInventoryItemOtherPartNameQuery
import com.lantenix.service.graphql.GetInventoryItemsQuery
import com.lantenix.service.graphql.GetMigrationInventoryItemQuery
import com.lantenix.service.graphql.UpdateInventotyItemStockMutation

class InventoryClient {

    suspend fun getInventoryItems(limit: Int, offset: Int): List<InventoryItem> {
        val response = getGraphileClient()
            .query(GetInventoryItemsQuery(limit = limit, offset = offset))
            .lanteNixExecute()

        // A missing batch or node list yields an empty list instead of an error.
        val items = response
            .lanteNixData()
            .getCheckinInventoryItemsBatch
            ?.nodes
            ?: return emptyList()

        return items.map { item -> item.checkinInventoryItemFragment.toInventoryItem() }
    }

    /**
     * Reads the current counts and then writes absolute values, so two concurrent calls for the
     * same item can both read the same counts and one adjustment is lost.
     */
    suspend fun handleInventoryItemStock(inventoryItemId: Int, reduceStock: Boolean) {
        val inventoryItemFull = getGraphileClient()
            .query(GetInventoryItemByIdQuery(id = inventoryItemId))
            .lanteNixExecute()
            .lanteNixData()
            .checkinInventoryItem
            ?.checkinInventoryItemFragment

        // An unknown id is silently ignored and no mutation is sent.
        if (inventoryItemFull == null) {
            return
        }

        // onShelf is never clamped, so reducing an item already at 0 writes -1; only inOrders is
        // floored at 0.
        var currentOnShelf: Int = inventoryItemFull.onShelf
        currentOnShelf = if (reduceStock) {
            currentOnShelf - 1
        }
        else {
            currentOnShelf + 1
        }

        // Each call moves exactly one unit between the shelf and orders: reducing turns onShelf 5
        // / inOrders 2 into 4 / 3, restoring turns it back.
        var currentInOrders: Int = inventoryItemFull.inOrders
        currentInOrders = if (reduceStock) {
            currentInOrders + 1
        }
        else {
            // inOrders never goes below 0 on restore, but onShelf still rises, so restoring with
            // inOrders 0 turns 4 / 0 into 5 / 0 and the total grows by one.
            if (currentInOrders > 0) {
                currentInOrders - 1
            }
            else {
                0
            }
        }

        getGraphileClient()
            .mutation(
                UpdateInventotyItemStockMutation(
                    id = inventoryItemId,
                    onShelf = currentOnShelf,
                    inOrders = currentInOrders,
                )
            )
            .lanteNixExecute()
    }

    /**
     * Returns the stored item identical to the given values, or null when there is none.
     */
    suspend fun getMigrationInventoryItem(
        storeId: Int,
        category: CheckinInventoryCategories,
        name: String,
        partType: CheckinInventoryPartTypes?= null,
        otherPartType: String?= null,
        trackInventory: Boolean,
        onShelf: Int,
        inOrders: Int,
        unitCost: Double,
        sellingPrice: Double,
        enabled: Boolean,
        taxable: Boolean
    ): InventoryItem? {
        // A null otherPartType is sent as an empty string, so the lookup still runs; when it finds
        // nothing, otherPartId is null in the item query below.
        val checkinInventoryItemOtherPart = getGraphileClient()
            .query(
                GetInventoryItemOtherPartNameQuery(
                    storeId = storeId,
                    inventoryCategoryOtherPartType = otherPartType ?: "",
                    inventoryCategory = category.toGraphQl()
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .checkinInventoryItemOtherParts
            ?.nodes
            ?.firstOrNull()
            ?.checkinInventoryItemOtherPartFragment

        // Matches an existing item on every field given, so a difference in any price, count or
        // flag returns null rather than a near match.
        val inventoryItems = getGraphileClient()
            .query(
                GetMigrationInventoryItemQuery(
                    storeId = storeId,
                    category = category.toGraphQl(),
                    name = name,
                    partId = partType?.toGraphQl(),
                    otherPartId = checkinInventoryItemOtherPart?.id,
                    onShelf = onShelf,
                    enabled = enabled,
                    inOrders = inOrders,
                    taxable = taxable,
                    unitCost = unitCost,
                    sellingPrice = sellingPrice,
                    trackInventory = trackInventory
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .checkinInventoryItems
            ?.nodes

        // With several matches only the first node is used.
        val inventoryItem = inventoryItems?.firstOrNull()
        return inventoryItem?.checkinInventoryItemFragment?.toInventoryItem()
    }

    /**
     * The JSON string is passed through unparsed; its shape is whatever the mutation expects.
     */
    suspend fun bulkInsertInventoryItems(inventoryItemsJson: String) {
        getGraphileClient()
            .mutation(
                BulkInsertInventoryItemsMutation(inventoryItemsJson)
            )
            .lanteNixExecute()
    }

    suspend fun bulkInsertInventoryItemsNoIds(inventoryItemsJson: String) {
        getGraphileClient()
            .mutation(
                BulkInsertInventoryItemsNoIdsMutation(inventoryItemsJson)
            )
            .lanteNixExecute()
    }

    suspend fun bulkInsertInventoryItemBrands(inventoryItemBrandsJson: String) {
        getGraphileClient()
            .mutation(
                BulkInsertInventoryItemBrandsMutation(inventoryItemBrandsJson)
            )
            .lanteNixExecute()
    }

    suspend fun bulkInsertInventoryItemDeviceTypes(inventoryItemDeviceTypesJson: String) {
        getGraphileClient()
            .mutation(
                BulkInsertInventoryItemDeviceTypesMutation(inventoryItemDeviceTypesJson)
            )
            .lanteNixExecute()
    }

    suspend fun bulkInsertInventoryItemDeviceModels(inventoryItemModelsJson: String) {
        getGraphileClient()
            .mutation(
                BulkInsertInventoryItemDeviceModelsMutation(inventoryItemModelsJson)
            )
            .lanteNixExecute()
    }
}
