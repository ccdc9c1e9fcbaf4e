package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckinInventoryCategories
import com.lantenix.client.model.checkin.InventoryItem
import com.lantenix.client.model.checkin.InventoryItemDeviceModel
import com.lantenix.client.model.checkin.InventoryItemOtherPart
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.service.graphql.DeleteInventoryItemMutation
import com.lantenix.service.graphql.GetInventoryItemOtherPartQuery
import com.lantenix.service.graphql.GetInventoryItemsByStoreMutation
import com.lantenix.service.graphql.GetInventoryModelsByItemIdQuery
import com.lantenix.service.graphql.RemoveItemRelationshipMutation
import kotlinx.coroutines.coroutineScope

class InventoryClient {

    /**
     * offset and limit are passed straight to the server for paging; no range check is made here.
     */
    suspend fun getInventoryItemsByStore(
        query: String,
        storeId: Int,
        offset: Int,
        limit: Int
    ): List<InventoryItem> {
        // Wraps the trimmed, lowercased text in % wildcards for a contains-style match; "  Screen
        // " becomes "%screen%", and an empty query becomes "%%", matching every item.
        val searchQuery = "%${query.trim().lowercase()}%"
        val result = graphileClient.mutation(
            GetInventoryItemsByStoreMutation(
                query = searchQuery,
                storeId = storeId,
                offset = offset,
                limit = limit
            )
        ).lanteNixExecute().lanteNixData()

        // Any missing level of the response yields an empty list instead of an error, so "no
        // results" and "no data returned" look the same.
        return result.searchInventoryItemsByStore?.checkinInventoryItems?.map {
            it.checkinInventoryItemSearchFragment.toSearchInventoryItem()
        } ?: emptyList()
    }

    suspend fun deleteInventoryItem(id: Int) {
        try {
            // Every failure in this block, including one partway through the sequence, is caught
            // below and only printed, so callers cannot tell whether the item or only some of its
            // related rows were removed.
            coroutineScope {
                // Remove the ticket inventory item relationship
                graphileClient.mutation(RemoveItemRelationshipMutation(id))
                    .lanteNixExecute().lanteNixData().removeTicketInventoryItemRelationship?.clientMutationId

                // Delete related data one after another
                deleteInventoryItemDeviceType(id)
                // Related rows are deleted before the item itself, one call after another;
                // changing this order could leave the final delete facing rows that still refer to
                // the item.
                deleteInventoryItemSkus(id)
                deleteInventoryItemDeviceBrands(id)
                deleteInventoryItemDeviceModels(id)

                // Delete the inventory item itself
                graphileClient.mutation(
                    DeleteInventoryItemMutation(inventoryItemId = id)
                ).lanteNixExecute()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    suspend fun findInventoryOtherPartsByStore(
        category: CheckinInventoryCategories,
        storeId: Int
    ): List<InventoryItemOtherPart> {
        val result = graphileClient.query(GetInventoryItemOtherPartQuery(category.toGraphQl(), storeId))
            .lanteNixExecute().lanteNixData()

        return result.checkinInventoryItemOtherParts?.nodes?.map { otherPartFrag ->
            otherPartFrag.checkinInventoryItemOtherPartFragment.toInventoryItemOtherPart()
        } ?: emptyList()
    }

    suspend fun getInventoryModelsByItemId(inventoryItemId: Int): List<InventoryItemDeviceModel> {
        val result = graphileClient.query(
            GetInventoryModelsByItemIdQuery(inventoryItemId)).lanteNixExecute().lanteNixData()

        return result.checkinInventoryItemDeviceModels?.nodes?.map { modelFrag ->
            val model = modelFrag.checkinInventoryItemDeviceModelFragment
            model.toInventoryItemDeviceModel()
        } ?: emptyList()
    }

}
