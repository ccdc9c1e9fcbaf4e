package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckinInventoryCategories
import com.lantenix.client.model.checkin.InventoryItemDeviceModel
import com.lantenix.client.model.checkin.InventoryItemOtherPart
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.service.graphql.BulkInsertInventoryItemOtherDevicesMutation
import com.lantenix.service.graphql.BulkInsertInventoryItemOtherPartsMutation
import com.lantenix.service.graphql.BulkInsertInventoryItemSkusMutation
import com.lantenix.service.graphql.BulkInsertTicketRepairsMutation
import com.lantenix.service.graphql.DeleteInventoryItemModelRelationshipMutation
import com.lantenix.service.graphql.GetBatchInventoryModelsByModelIdsQuery
import com.lantenix.service.graphql.GetInventoryItemOtherPartNameQuery
import com.lantenix.service.graphql.GetInventoryModelsByModelIdsQuery
import com.lantenix.service.graphql.InsertInventoryItemDeviceModelMutation
import com.lantenix.service.graphql.UpdateInventoryItemsBrandMutation
import com.lantenix.service.graphql.UpdateInventoryItemsModelMutation

class InventoryClient {

    /**
     * Inserts inventory item other devices.
     *
     * @param inventoryItemOtherDevicesJson The JSON representation of the inventory item other devices.
     */
    suspend fun bulkInsertInventoryItemOtherDevices(inventoryItemOtherDevicesJson: String) {
        // The JSON string is passed through unchanged, so its shape must match what the mutation
        // expects; it is not checked here.
        val mutation = BulkInsertInventoryItemOtherDevicesMutation(inventoryItemOtherDevicesJson)
        // Only the execution's side effect is needed; its result is dropped, as in the other bulk
        // inserts.
        lanteNixExecute(graphileClient.mutation(mutation))
    }

    /**
     * Inserts inventory item SKUs.
     *
     * @param inventoryItemSkusJson The JSON representation of the inventory item SKUs.
     */
    suspend fun bulkInsertInventoryItemSkus(inventoryItemSkusJson: String) {
        val mutation = BulkInsertInventoryItemSkusMutation(inventoryItemSkusJson)
        lanteNixExecute(graphileClient.mutation(mutation))
    }

    /**
     * Inserts inventory item other parts.
     *
     * @param inventoryItemOtherPartsJson The JSON representation of the inventory item other parts.
     */
    suspend fun bulkInsertInventoryItemOtherParts(inventoryItemOtherPartsJson: String) {
        val mutation = BulkInsertInventoryItemOtherPartsMutation(inventoryItemOtherPartsJson)
        lanteNixExecute(graphileClient.mutation(mutation))
    }

    /**
     * Retrieves the first other part with the specified store, category and name.
     *
     * @param storeId The ID of the store the part belongs to.
     * @param name The name of the part to retrieve.
     * @param category The category of the part to retrieve.
     */
    suspend fun getOtherPartType(
        storeId: Int,
        name: String,
        category: CheckinInventoryCategories
    ): InventoryItemOtherPart? {
        // The category enum is converted to its GraphQL form before it goes into the query.
        val query = GetInventoryItemOtherPartNameQuery(
            storeId,
            name,
            category.toGraphQl()
        )
        val response = lanteNixExecute(graphileClient.query(query))
        // Only the first node is used, so if several parts match the store, name and category,
        // which one comes back depends on the server's ordering. A null at any step of the chain
        // yields null rather than an exception.
        return lanteNixData(response)
            .checkinInventoryItemOtherParts
            ?.nodes
            ?.firstOrNull()
            ?.checkinInventoryItemOtherPartFragment
            ?.toInventoryItemOtherPart()
    }

    /**
     * Inserts inventory item ticket repairs.
     *
     * @param ticketRepairsJson The JSON representation of the inventory item ticket repairs.
     */
    suspend fun bulkInsertTicketRepairs(ticketRepairsJson: String) {
        val mutation = BulkInsertTicketRepairsMutation(ticketRepairsJson)
        lanteNixExecute(graphileClient.mutation(mutation))
    }

    /**
     * Updates the skus for an inventory item.
     *
     * @param inventoryItemId The ID of the inventory item to update.
     * @param itemSkusJson The JSON representation of the new skus for the inventory item.
     */
    suspend fun updateInventorySkus(inventoryItemId: Int, itemSkusJson: String) {
        // The delete and the insert run as two separate requests, not one transaction; if the
        // insert fails, the item is left with no SKUs. The delete must come first so the new SKUs
        // are not removed with the old ones.
        deleteInventoryItemSkus(inventoryItemId)
        bulkInsertInventoryItemSkus(itemSkusJson)
    }

    /**
     * Moves the inventory items of one brand to another brand.
     *
     * @param actualBrandId The ID of the brand currently set on the inventory items.
     * @param newBrandId The ID of the new brand for the inventory items.
     */
    suspend fun updateInventoryItemBrands(actualBrandId: Int, newBrandId: Int) {
        // Every item carrying actualBrandId is moved in one request; passing the same ID for both
        // leaves items unchanged but still issues the request.
        lanteNixExecute(
            graphileClient.mutation(
                UpdateInventoryItemsBrandMutation(actualBrandId, newBrandId)
            )
        )
    }

    /**
     * Moves the inventory items of one model to another model.
     *
     * @param actualModelId The ID of the model currently set on the inventory items.
     * @param newModelId The ID of the new model for the inventory items.
     */
    suspend fun updateInventoryItemModels(actualModelId: Int, newModelId: Int) {
        // Works like the brand move: all items on actualModelId are moved to newModelId in a
        // single request.
        lanteNixExecute(
            graphileClient.mutation(
                UpdateInventoryItemsModelMutation(actualModelId, newModelId)
            )
        )
    }

    /**
     * Retrieves the inventory items for the specified models.
     * @param modelIds The IDs of the models for which inventory items should be retrieved.
     * @return A list of inventory item device models that match the specified model IDs.
     */
    suspend fun getInventoryItemsByModels(modelIds: List<Int>): List<InventoryItemDeviceModel> {
        val query = GetInventoryModelsByModelIdsQuery(modelIds)
        val inventoryItemDeviceModels = lanteNixData(
            lanteNixExecute(graphileClient.query(query))
        ).checkinInventoryItemDeviceModels?.nodes
        // A missing connection or missing nodes gives an empty list, so callers cannot tell "no
        // matches" from an absent result.
        return inventoryItemDeviceModels?.map { inventoryItem ->
            inventoryItem.checkinInventoryItemDeviceModelFragment.toInventoryItemDeviceModel()
        } ?: listOf()
    }

    /**
     * Creates a relationship between an inventory item and a model.
     *
     * @param inventoryItemId The ID of the inventory item to add a relationship to.
     * @param modelId The ID of the model to add a relationship to.
     */
    suspend fun createInventoryItemModel(inventoryItemId: Int, modelId: Int) {
        // Inserts one link per call; the client does nothing to prevent a duplicate link for the
        // same pair.
        lanteNixExecute(graphileClient.mutation(InsertInventoryItemDeviceModelMutation(inventoryItemId, modelId)))
    }

    /**
     * Deletes the relationships between inventory items and a model.
     *
     * @param modelId The ID of the model whose relationships are removed.
     */
    suspend fun deleteInventoryItemModelRelationship(modelId: Int) {
        // Removes every relationship for the model, whatever the inventory item. It is scoped by
        // model only.
        lanteNixExecute(graphileClient.mutation(DeleteInventoryItemModelRelationshipMutation(modelId)))
    }

    /**
     * Retrieves the inventory items for the specified models.
     * @param offset The offset of the models for which inventory items should be retrieved.
     * @param limit The limit of the models for which inventory items should be retrieved.
     * @param modelIds The IDs of the models for which inventory items should be retrieved.
     * @return A list of inventory item device models that match the specified model IDs.
     */
    suspend fun getInventoryItemsByModels(
        offset: Int,
        limit: Int,
        modelIds: List<Int>
    ): List<InventoryItemDeviceModel> {
        // Offset and limit are passed straight to the query without checks, so zero, negative or
        // overlapping windows go to the server as given. To walk all results, advance offset by
        // limit until a page comes back empty or shorter than limit.
        val query = GetBatchInventoryModelsByModelIdsQuery(offset, limit, modelIds)
        val inventoryItemDeviceModels = lanteNixData(
            lanteNixExecute(graphileClient.query(query))
        ).checkinInventoryItemDeviceModels?.nodes
        // Same fallback as the unpaged overload: null nodes become an empty list. An empty page
        // here does not by itself tell the caller whether more results exist.
        return inventoryItemDeviceModels?.map { inventoryItem ->
            inventoryItem.checkinInventoryItemDeviceModelFragment.toInventoryItemDeviceModel()
        } ?: listOf()
    }
}
