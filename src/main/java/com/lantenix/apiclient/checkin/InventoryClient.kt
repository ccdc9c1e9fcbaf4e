/*
 * Maps the GraphQL fragments for check-in inventory items, SKUs, other parts, other devices and
 * brand configurations to client models, and wraps the inventory queries and mutations in
 * InventoryClient. Each call sends a query or mutation through the ApolloClient held by
 * GraphileApiClient, runs it with lanteNixExecute and reads it with lanteNixData, and absent data
 * becomes 0, null or an empty list. The composite operations chain the single-row helpers.
 * Creating or moving an item first makes sure its other part exists, then saves the item, then
 * adds or replaces its device type, SKU, brand and model links by item id. Deleting an item works
 * the other way round, clearing ticket links and child link rows before the item row itself.
 */
package com.lantenix.apiclient.checkin

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.ApolloResponse
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.apiclient.device.toDeviceBrand
import com.lantenix.apiclient.device.toDeviceModel
import com.lantenix.apiclient.device.toSearchDeviceModel
import com.lantenix.client.model.checkin.BulkInventoryItem
import com.lantenix.client.model.checkin.CheckinInventoryCategories
import com.lantenix.client.model.checkin.CheckinInventoryPartTypes
import com.lantenix.client.model.checkin.CountInventoryItem
import com.lantenix.client.model.checkin.CountInventoryItems
import com.lantenix.client.model.checkin.DeviceBrandConfiguration
import com.lantenix.client.model.checkin.InventoryItem
import com.lantenix.client.model.checkin.InventoryItemBrand
import com.lantenix.client.model.checkin.InventoryItemDeviceModel
import com.lantenix.client.model.checkin.InventoryItemDeviceType
import com.lantenix.client.model.checkin.InventoryItemOtherDevice
import com.lantenix.client.model.checkin.InventoryItemOtherPart
import com.lantenix.client.model.checkin.InventoryItemSku
import com.lantenix.client.model.checkin.MoveInventoryItem
import com.lantenix.client.model.checkin.toCheckinInventoryPartTypes
import com.lantenix.client.model.checkin.toClientSide
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.client.model.device.DeviceBrand
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.service.graphql.BulkInsertInventoryItemBrandsMutation
import com.lantenix.service.graphql.BulkInsertInventoryItemDeviceModelsMutation
import com.lantenix.service.graphql.BulkInsertInventoryItemDeviceTypesMutation
import com.lantenix.service.graphql.BulkInsertInventoryItemOtherDevicesMutation
import com.lantenix.service.graphql.BulkInsertInventoryItemOtherPartsMutation
import com.lantenix.service.graphql.BulkInsertInventoryItemSkusMutation
import com.lantenix.service.graphql.BulkInsertInventoryItemsMutation
import com.lantenix.service.graphql.BulkInsertInventoryItemsNoIdsMutation
import com.lantenix.service.graphql.BulkInsertTicketRepairsMutation
import com.lantenix.service.graphql.CountAllInventoryItemsByStoreQuery
import com.lantenix.service.graphql.DeleteInventoryItemDeviceBrandsMutation
import com.lantenix.service.graphql.DeleteInventoryItemDeviceModelsMutation
import com.lantenix.service.graphql.DeleteInventoryItemDeviceTypeMutation
import com.lantenix.service.graphql.DeleteInventoryItemModelRelationshipMutation
import com.lantenix.service.graphql.DeleteInventoryItemMutation
import com.lantenix.service.graphql.DeleteInventoryItemSkusMutation
import com.lantenix.service.graphql.FindSkusByStoreMutation
import com.lantenix.service.graphql.GetBatchInventoryModelsByModelIdsQuery
import com.lantenix.service.graphql.GetDeviceBrandsByNamesQuery
import com.lantenix.service.graphql.GetDeviceBrandsConfigurationByIdsQuery
import com.lantenix.service.graphql.GetDeviceBrandsConfigurationsQuery
import com.lantenix.service.graphql.GetDeviceModelsByNamesQuery
import com.lantenix.service.graphql.GetInventoryItemByIdQuery
import com.lantenix.service.graphql.GetInventoryItemDeviceBrandsQuery
import com.lantenix.service.graphql.GetInventoryItemDeviceModelsQuery
import com.lantenix.service.graphql.GetInventoryItemOtherPartNameQuery
import com.lantenix.service.graphql.GetInventoryItemOtherPartQuery
import com.lantenix.service.graphql.GetInventoryItemsByIdsQuery
import com.lantenix.service.graphql.GetInventoryItemsByStoreMutation
import com.lantenix.service.graphql.GetInventoryItemsDeviceTypeQuery
import com.lantenix.service.graphql.GetInventoryItemsQuery
import com.lantenix.service.graphql.GetInventoryItemsSkusQuery
import com.lantenix.service.graphql.GetInventoryModelsByItemIdQuery
import com.lantenix.service.graphql.GetInventoryModelsByModelIdsQuery
import com.lantenix.service.graphql.GetInventoryOtherPartQuery
import com.lantenix.service.graphql.GetInventorySkusQuery
import com.lantenix.service.graphql.GetMigrationInventoryItemQuery
import com.lantenix.service.graphql.GetOtherInventoryItemsByStoreQuery
import com.lantenix.service.graphql.GetSimilarInventoryItemsByStoreQuery
import com.lantenix.service.graphql.InsertInventoryItemBrandMutation
import com.lantenix.service.graphql.InsertInventoryItemDeviceModelMutation
import com.lantenix.service.graphql.InsertInventoryItemDeviceTypeMutation
import com.lantenix.service.graphql.InsertInventoryItemOtherDeviceMutation
import com.lantenix.service.graphql.InsertInventoryItemOtherPartMutation
import com.lantenix.service.graphql.InsertInventoryItemSkuMutation
import com.lantenix.service.graphql.InsertOrUpdateDeviceBrandConfigurationMutation
import com.lantenix.service.graphql.InsertOrUpdateInventoryItemMutation
import com.lantenix.service.graphql.RemoveItemRelationshipMutation
import com.lantenix.service.graphql.SearchQueryAllInventoryItemsByStoreMutation
import com.lantenix.service.graphql.UpdateInventoryItemMutation
import com.lantenix.service.graphql.UpdateInventoryItemsBrandMutation
import com.lantenix.service.graphql.UpdateInventoryItemsModelMutation
import com.lantenix.service.graphql.UpdateInventotyItemStockMutation
import com.lantenix.service.graphql.fragment.CheckinDeviceConfigurationsFragment
import com.lantenix.service.graphql.fragment.CheckinInventoryItemDeviceModelFragment
import com.lantenix.service.graphql.fragment.CheckinInventoryItemDeviceTypeFragment
import com.lantenix.service.graphql.fragment.CheckinInventoryItemFragment
import com.lantenix.service.graphql.fragment.CheckinInventoryItemOtherDeviceFragment
import com.lantenix.service.graphql.fragment.CheckinInventoryItemOtherPartFragment
import com.lantenix.service.graphql.fragment.CheckinInventoryItemSearchFragment
import com.lantenix.service.graphql.fragment.CheckinInventoryItemSkusFragment
import kotlinx.coroutines.coroutineScope

/**
 * Builds the client InventoryItem from the full fragment, with the nested SKU and device-model
 * connections flattened into plain lists.
 */
fun CheckinInventoryItemFragment.toInventoryItem(): InventoryItem {
    // mapNotNull drops any node whose model or model fragment is null, so deviceModels can be
    // shorter than the node list. For example, three link nodes with one null model give two
    // DeviceModel entries.
    val deviceModels = checkinInventoryItemDeviceModelsByInventoryItemId
        .nodes
        .mapNotNull {
            it.checkinInventoryItemDeviceModelFragment
                .model
                ?.deviceModelFragment
                ?.toDeviceModel()
        }
    // The SKUs pass through toInventoryItemSku and only the sku string is kept. The inventory item
    // id that each link row carries is not used, because it is the id of this item.
    return InventoryItem(
        id = id,
        storeId = storeId,
        category = category.toClientSide(),
        name = name,
        partType = partType?.toClientSide(),
        otherPartType = otherPart?.checkinInventoryItemOtherPartFragment?.name,
        trackInventory = trackInventory,
        onShelf = onShelf,
        inOrders = inOrders,
        unitCost = unitCost,
        sellingPrice = sellingPrice,
        enabled = enabled,
        taxable = taxable,
        createdOn = createdOn,
        skus = checkinInventoryItemSkusesByInventoryItemId.nodes.map { it.checkinInventoryItemSkusFragment.toInventoryItemSku() }
            .map { it.sku },
        deviceModels = deviceModels
    )
}

/**
 * Does the same mapping as toInventoryItem but starts from the lighter search fragment. Its nodes
 * expose model and sku directly, and device models are built with toSearchDeviceModel instead of
 * toDeviceModel.
 */
fun CheckinInventoryItemSearchFragment.toSearchInventoryItem(): InventoryItem {
    val deviceModels = checkinInventoryItemDeviceModelsByInventoryItemId
        .nodes
        .mapNotNull {
            it.model
                ?.deviceModelSearchFragment
                ?.toSearchDeviceModel()
        }
    return InventoryItem(
        id = id,
        storeId = storeId,
        category = category.toClientSide(),
        name = name,
        partType = partType?.toClientSide(),
        otherPartType = otherPart?.name,
        trackInventory = trackInventory,
        onShelf = onShelf,
        inOrders = inOrders,
        unitCost = unitCost,
        sellingPrice = sellingPrice,
        enabled = enabled,
        taxable = taxable,
        createdOn = createdOn,
        skus = checkinInventoryItemSkusesByInventoryItemId.nodes.map { it.sku },
        deviceModels = deviceModels
    )
}

/**
 * Requires a fragment whose model is present, because model!! throws NullPointerException when it
 * is null. Every list helper in InventoryClient that maps device-model links goes through this
 * function and so carries the same requirement.
 */
fun CheckinInventoryItemDeviceModelFragment.toInventoryItemDeviceModel(): InventoryItemDeviceModel {
    return InventoryItemDeviceModel(
        inventoryItemId = inventoryItemId,
        model = model!!.deviceModelFragment.toDeviceModel()
    )
}

fun CheckinInventoryItemSkusFragment.toInventoryItemSku(): InventoryItemSku {
    return InventoryItemSku(
        inventoryItemId = inventoryItemId,
        sku = sku,
    )
}

fun CheckinInventoryItemOtherPartFragment.toInventoryItemOtherPart(): InventoryItemOtherPart {
    return InventoryItemOtherPart(
        id = id,
        storeId = storeId,
        category = category.toClientSide(),
        name = name
    )
}

fun CheckinInventoryItemOtherDeviceFragment.toInventoryItemOtherDevice(): InventoryItemOtherDevice {
    return InventoryItemOtherDevice(
        id = id,
        storeId = storeId,
        deviceName = deviceName
    )
}

fun CheckinDeviceConfigurationsFragment.toDeviceBrandConfiguration(): DeviceBrandConfiguration {
    return DeviceBrandConfiguration(
        brandId = brandId,
        type = type.toClientSide(),
        openField = openField
    )
}

/**
 * Normalises the part-type strings used as search filters. The result keeps the input's length and
 * order, so the filter the caller asked for is still sent even when it is not an enum value.
 */
private fun getPartTypes(partTypes: List<String>): List<String> {
    return partTypes.map {
        // A string accepted by toCheckinInventoryPartTypes is replaced by that enum value's
        // toString. A string that makes the conversion throw is printed and kept unchanged, so an
        // unknown free-text part type still reaches the search.
        try {
            val checkinPartType = it.toCheckinInventoryPartTypes()
            checkinPartType.toString()
        } catch (e: Exception) {
            println("$it doesn't belong to CheckinInventoryPartTypes")
            it
        }
    }
}

/**
 * Groups the inventory operations over one GraphileApiClient. Many of the public methods combine
 * several of the single-row create and delete helpers in a fixed order.
 */
class InventoryClient(
  private val graphileApiClient: GraphileApiClient
) {

  /**
   * The custom getter reads graphileApiClient on every access instead of storing the client, so
   * each call uses whatever ApolloClient that object holds at that moment.
   */
  internal val graphileClient: ApolloClient get() = graphileApiClient.graphileClient

  /**
   * Saves an item through the insert-or-update mutation and returns the integer the server
   * reports, or 0 when none comes back. createInventoryItem and createBulkInventoryItem treat 0 as
   * meaning that nothing was created.
   */
  suspend fun createOrUpdateInventoryItem(inventoryItem: InventoryItem): Int {
    var otherPartId: Int? = null
    // check for other part id
    if(inventoryItem.otherPartType != null) {
      // The other part is identified by name, so its id is looked up for the store and the first
      // match is taken. When no other part with that name exists, otherPartId stays null and the
      // item is saved without one.
      val otherPartQuery = graphileClient.query(
          GetInventoryOtherPartQuery(
              storeId = inventoryItem.storeId,
              partType = inventoryItem.otherPartType ?: ""
          )
      ).lanteNixExecute()
      otherPartId = otherPartQuery.lanteNixData().checkinInventoryItemOtherParts?.nodes
          ?.firstOrNull()?.checkinInventoryItemOtherPartFragment?.id
    }

    // run the create update
    val response = graphileClient.mutation(
        InsertOrUpdateInventoryItemMutation(
            storeId = inventoryItem.storeId,
            category = inventoryItem.category.toString(),
            name = inventoryItem.name,
            partType = inventoryItem.partType?.toString(),
            otherPartId = otherPartId,
            trackInventory = inventoryItem.trackInventory,
            onShelf = inventoryItem.onShelf,
            inOrders = inventoryItem.inOrders,
            unitCost = inventoryItem.unitCost,
            salePrice = inventoryItem.sellingPrice,
            active = inventoryItem.enabled,
            taxable = inventoryItem.taxable
        )
    ).lanteNixExecute()
      .lanteNixData()
      .insertOrUpdateCheckinInventoryItems
      ?.integer ?: 0

    // The result is the server's integer and not inventoryItem.id. The callers compare it with 0,
    // and compare the input id with 0, to decide whether a new row needs its links.
    return response
  }

  /**
   * Updates the InventoryItem.
   */
  suspend fun updateInventoryItem(inventoryItem: InventoryItem): Int {
    // check for other part id
    var otherPartId: Int? = null
    // Uses the same other-part lookup as createOrUpdateInventoryItem. Unlike that method, it sends
    // category and partType through toGraphQl instead of toString, and it returns the id it was
    // given rather than anything read from the response.
    if(inventoryItem.otherPartType != null) {
      val otherPartQuery = graphileClient.query(
          GetInventoryOtherPartQuery(
              storeId = inventoryItem.storeId,
              partType = inventoryItem.otherPartType ?: ""
          )
      ).lanteNixExecute()
      otherPartId = otherPartQuery.lanteNixData().checkinInventoryItemOtherParts?.nodes
          ?.firstOrNull()?.checkinInventoryItemOtherPartFragment?.id
    }

    // run the update
    graphileClient.mutation(
        UpdateInventoryItemMutation(
            id = inventoryItem.id,
            category = inventoryItem.category.toGraphQl(),
            name = inventoryItem.name,
            partType = inventoryItem.partType?.toGraphQl(),
            otherPartId = otherPartId,
            trackInventory = inventoryItem.trackInventory,
            onShelf = inventoryItem.onShelf,
            inOrders = inventoryItem.inOrders,
            unitCost = inventoryItem.unitCost,
            salePrice = inventoryItem.sellingPrice,
            active = inventoryItem.enabled,
            taxable = inventoryItem.taxable
        )
    ).lanteNixExecute()

    // return the id
    return inventoryItem.id
  }

    /**
     * Creates or updates an item and, only for a new one, links its device types, SKUs, brands and
     * models by name. The brands and models are resolved here, whereas createBulkInventoryItem
     * receives them already resolved.
     */
    suspend fun createInventoryItem(
        inventoryItem: InventoryItem,
        deviceTypes: List<DeviceTypes>,
        skus: List<String>,
        brandNames: List<String>,
        modelNames: List<String>
    ): Int {

        // The other part is inserted before the item is saved because createOrUpdateInventoryItem
        // looks up its id by name. Without this step, a new part name would be saved with a null
        // otherPartId.
        if (inventoryItem.otherPartType != null) {
            createInventoryItemOtherPart(
                InventoryItemOtherPart(
                    0,
                    inventoryItem.storeId,
                    inventoryItem.category,
                    inventoryItem.otherPartType!!
                )
            )
        }

        val createdItemId = createOrUpdateInventoryItem(inventoryItem)

        // If the item is newly inserted, expectedly with id=0, then associate the other entities....
        if (createdItemId != 0 && inventoryItem.id == 0) {
            // Both name lookups are built and executed before either result is read. A name with
            // no matching brand or model simply produces no node.
            val deviceBrandsQuery = graphileClient.query(GetDeviceBrandsByNamesQuery(brandNames))
            val deviceBrandsQueryResponse: ApolloResponse<GetDeviceBrandsByNamesQuery.Data> =
                deviceBrandsQuery.lanteNixExecute()

            val deviceModelsQuery = graphileClient.query(GetDeviceModelsByNamesQuery(modelNames))
            val deviceModelsQueryResponse: ApolloResponse<GetDeviceModelsByNamesQuery.Data> =
                deviceModelsQuery.lanteNixExecute()

            val brands = deviceBrandsQueryResponse.lanteNixData().deviceBrands?.nodes?.map {
                it.deviceBrandFragment.toDeviceBrand()
            } ?: listOf()

            val models = deviceModelsQueryResponse.lanteNixData().deviceModels?.nodes?.map {
                it.deviceModelFragment.toDeviceModel()
            } ?: listOf()

            // Links are added one mutation at a time in the order device types, SKUs, brands,
            // models, each tied to createdItemId. Duplicate entries in the input lists are sent as
            // duplicate inserts.
            deviceTypes.forEach {
                createInventoryItemDeviceType(InventoryItemDeviceType(createdItemId, it))
            }

            skus.forEach {
                createInventoryItemSku(InventoryItemSku(createdItemId, it))
            }

            // Matching ignores case, so brand "apple" links to a returned brand named "Apple". A
            // name with no returned brand is skipped silently, and models are matched the same way
            // below.
            brandNames.forEach { brand ->
                val validBrand = brands.find { it.name.lowercase() == brand.lowercase() }
                validBrand?.let { createInventoryItemBrand(InventoryItemBrand(createdItemId, it.id)) }
            }

            modelNames.forEach { model ->
                val validModel = models.find { it.name.lowercase() == model.lowercase() }
                validModel?.let { createInventoryItemDeviceModel(InventoryItemDeviceModel(createdItemId, it)) }
            }

        }

        return createdItemId
    }

    // Suspending functions that send insert and update mutations for inventory items
    // and device brand configurations, then read back the new row id (0 when absent).
    suspend fun createInventoryItemBrand(item: InventoryItemBrand): Int {
        val response = graphileClient.mutation(
            InsertInventoryItemBrandMutation(
                item.inventoryItemId,
                item.brandId
            )
        ).lanteNixExecute()

        // lanteNixData() is read right after lanteNixExecute(), so any failure handling lives in
        // those two helpers, not here.
        val data = response.lanteNixData()
        // Returns the integer the insert reports, or 0 when it reports none. The sibling insert
        // helpers that return Int follow the same pattern.
        return data.insertCheckinInventoryItemBrands?.integer ?: 0
    }

    suspend fun createInventoryItemDeviceType(item: InventoryItemDeviceType): Int {
        val response = graphileClient.mutation(
            InsertInventoryItemDeviceTypeMutation(
                item.inventoryItemId,
                item.type.toString()
            )
        ).lanteNixExecute()

        val data = response.lanteNixData()
        return data.insertCheckinInventoryItemDeviceTypes?.integer ?: 0
    }

    suspend fun createInventoryItemDeviceModel(item: InventoryItemDeviceModel): Int {
        val response = graphileClient.mutation(
            InsertInventoryItemDeviceModelMutation(
                item.inventoryItemId,
                item.model.id
            )
        ).lanteNixExecute()

        val data = response.lanteNixData()
        return data.insertCheckinInventoryItemDeviceModels?.integer ?: 0
    }

    suspend fun createInventoryItemOtherDevice(item: InventoryItemOtherDevice): Int {
        val response = graphileClient.mutation(
            InsertInventoryItemOtherDeviceMutation(
                item.storeId,
                item.deviceName
            )
        ).lanteNixExecute()

        val data = response.lanteNixData()
        return data.insertCheckinInventoryItemOtherDevices?.integer ?: 0
    }

    suspend fun createInventoryItemSku(item: InventoryItemSku): Int {
        val response = graphileClient.mutation(
            InsertInventoryItemSkuMutation(
                item.inventoryItemId,
                item.sku
            )
        ).lanteNixExecute()

        val data = response.lanteNixData()
        return data.insertCheckinInventoryItemSkus?.integer ?: 0
    }

    /**
     * Inserts the other part but returns nothing and does not use the response field it reads.
     * Callers that need the new part's id look it up by name afterwards, as
     * createOrUpdateInventoryItem, updateInventoryItem and getOtherPartType do.
     */
    suspend fun createInventoryItemOtherPart(item: InventoryItemOtherPart) {
        val response = graphileClient.mutation(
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
     * The configuration's type is sent as its toString value, and the result is the reported
     * integer or 0.
     */
    suspend fun createOrUpdateDeviceBrandConfiguration(item: DeviceBrandConfiguration): Int {
        val response = graphileClient.mutation(
            InsertOrUpdateDeviceBrandConfigurationMutation(
                item.brandId,
                item.type.toString(),
                item.openField
            )
        ).lanteNixExecute()

        val data = response.lanteNixData()
        return data.insertOrUpdateDeviceBrandConfiguration?.integer ?: 0
    }

    suspend fun getInventoryItemsByStore(
        query: String,
        storeId: Int,
        offset: Int,
        limit: Int
    ): List<InventoryItem> {
        // The text is trimmed, lowercased and wrapped in % on both sides before it is sent. For
        // example, "  iPhone " becomes "%iphone%".
        val searchQuery = "%${query.trim().lowercase()}%"
        val result = graphileClient.mutation(
            GetInventoryItemsByStoreMutation(
                query = searchQuery,
                storeId = storeId,
                offset = offset,
                limit = limit
            )
        ).lanteNixExecute().lanteNixData()

        // Paging is delegated entirely to offset and limit in the mutation. A missing search
        // result gives an empty list rather than null.
        return result.searchInventoryItemsByStore?.checkinInventoryItems?.map {
            it.checkinInventoryItemSearchFragment.toSearchInventoryItem()
        } ?: emptyList()
    }

    /**
     * Removes the item's ticket relationship first. It then clears device types, SKUs, brands and
     * models through the private helpers, each of which reads the current rows and deletes them
     * one by one. The item row is deleted last, so no link row still refers to the id when the
     * item goes.
     */
    suspend fun deleteInventoryItem(id: Int) {
        try {
            // Every failure in this block, including one partway through the sequence, is caught
            // below, printed and rethrown, so callers learn that the item or some of its related
            // rows may remain.
            coroutineScope {
                // Remove the ticket inventory item relationship
                graphileClient.mutation(RemoveItemRelationshipMutation(id))
                    .lanteNixExecute().lanteNixData().removeTicketInventoryItemRelationship?.clientMutationId

                // Delete related data one after another
                deleteInventoryItemDeviceType(id)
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
            throw e
        }
    }

    /**
     * Lists the other parts for one category in a store. An empty or missing connection gives an
     * empty list.
     */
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

    /**
     * Lists the model links of one item. Each node goes through toInventoryItemDeviceModel, so a
     * link whose model is null raises NullPointerException instead of being skipped.
     */
    suspend fun getInventoryModelsByItemId(inventoryItemId: Int): List<InventoryItemDeviceModel> {
        val result = graphileClient.query(
            GetInventoryModelsByItemIdQuery(inventoryItemId)).lanteNixExecute().lanteNixData()

        return result.checkinInventoryItemDeviceModels?.nodes?.map { modelFrag ->
            val model = modelFrag.checkinInventoryItemDeviceModelFragment
            model.toInventoryItemDeviceModel()
        } ?: emptyList()
    }

    // Suspending lookups that fetch inventory items, SKUs, other-device items and device brand
    // configurations through the GraphQL client, and map the results to client models.
    /**
     * Returns null when the item or its fragment is absent from the response; failures are left to
     * lanteNixExecute and lanteNixData.
     */
    suspend fun getInventoryItemById(id: Int): InventoryItem? =
        graphileClient.query(GetInventoryItemByIdQuery(id)).lanteNixExecute().lanteNixData().checkinInventoryItem?.checkinInventoryItemFragment?.toInventoryItem()

    /**
     * Runs as a mutation even though it only reads data, and maps each returned SKU row to an
     * InventoryItemSku.
     */
    suspend fun getSkusByStore(storeId: Int): List<InventoryItemSku> =
        graphileClient.mutation(FindSkusByStoreMutation(storeId)).lanteNixExecute().lanteNixData().findSkusByStore?.checkinInventoryItemSkuses?.map { it.checkinInventoryItemSkusFragment.toInventoryItemSku() } ?: emptyList()

    /**
     * The SKU lookup itself is not limited to a store, so a second query keeps only the rows whose
     * item belongs to storeId. For example, SKU rows on items 4, 4 and 9 give the ids [4, 9]; if
     * only item 9 belongs to the store, only item 9's rows are returned.
     */
    suspend fun getSkus(storeId: Int, sku: String): List<InventoryItemSku> {
        val skus = graphileClient.query(GetInventorySkusQuery(sku)).lanteNixExecute().lanteNixData().checkinInventoryItemSkuses?.nodes?.map { it.checkinInventoryItemSkusFragment.toInventoryItemSku() } ?: emptyList()

        // distinct keeps the id list short when several SKU rows point to the same item. An empty
        // SKU result still sends the second query, with an empty id list.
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
     * Fetches the brand configurations for the given brand ids only. getDeviceBrandsConfigurations
     * fetches them without an id filter.
     */
    suspend fun getDeviceBrandConfigurationsByIds(brandIds: List<Int>): List<DeviceBrandConfiguration> =
        graphileClient.query(GetDeviceBrandsConfigurationByIdsQuery(brandIds)).lanteNixExecute().lanteNixData().checkinDeviceConfigurations?.nodes?.map {
            it.checkinDeviceConfigurationsFragment.toDeviceBrandConfiguration()
        } ?: emptyList()

    /**
     * Loads device brand configurations, similar inventory items and inventory
     * counts and search results from the GraphQL service.
     */
    suspend fun getDeviceBrandsConfigurations(): List<DeviceBrandConfiguration> {
        return graphileClient.query(
            GetDeviceBrandsConfigurationsQuery()
        ).lanteNixExecute()
            .lanteNixData().checkinDeviceConfigurations?.nodes?.map {
                it.checkinDeviceConfigurationsFragment.toDeviceBrandConfiguration()
            } ?: emptyList()

    }

    /**
     * Finds the store's items whose name the query treats as similar. The item whose id equals id
     * is never part of the result.
     */
    suspend fun getSimilarInventoryItemByStore(
        name: String,
        storeId: Int,
        id: Int
    ): List<InventoryItem> {
        return graphileClient.query(
            GetSimilarInventoryItemsByStoreQuery(name, storeId)
        ).lanteNixExecute().lanteNixData().checkinInventoryItems?.nodes?.map {
            it.checkinInventoryItemFragment.toInventoryItem()
        }?.filter { it.id != id } ?: emptyList()

    }

    /**
     * Runs the filtered, paged search and a separate count, and returns both together. The count
     * query receives the same store, category, part-type, device-type, brand and model filters but
     * not the text query, offset or limit.
     */
    suspend fun searchAllInventoryItemsByStore(
        query: String,
        storeId: Int,
        category: CheckinInventoryCategories,
        deviceTypes: List<DeviceTypes>,
        brandNames: List<String>,
        modelNames: List<String>,
        partTypes: List<String>,
        offset: Int,
        limit: Int

    ): CountInventoryItems {
        // No device type filter means all device types.
        val deviceTypesParam = deviceTypes.ifEmpty { DeviceTypes.entries }
        // The part types are normalised once and reused in both calls, and are lowercased where
        // they are sent. A value kept unchanged by getPartTypes is still sent in lowercase.
        val partsTypesParam: List<String> = getPartTypes(partTypes)
        val items = graphileClient.mutation(
            SearchQueryAllInventoryItemsByStoreMutation(
                query,
                storeId,
                category.toString(),
                partsTypesParam.map { it.lowercase() },
                deviceTypesParam.map { it.toString() },
                brandNames,
                modelNames,
                offset,
                limit
            )
        ).lanteNixExecute().lanteNixData().searchQueryAllInventoryItemsByStore?.checkinInventoryItems?.map {
            it.checkinInventoryItemFragment.toInventoryItem()
        } ?: emptyList()


        // The totals come from the first node only. Each null total is replaced by 0 or 0.0, and a
        // missing node gives a CountInventoryItem that is all zeros.
        val countItems = graphileClient.query(
            CountAllInventoryItemsByStoreQuery(
                storeId,
                category.toString(),
                partsTypesParam.map { it.lowercase() },
                deviceTypesParam.map { it.toString() },
                brandNames,
                modelNames
            )
        ).lanteNixExecute()
            .lanteNixData().countAllInventoryItemsByStore?.nodes?.firstOrNull()
            ?.let {
                CountInventoryItem(
                    totalRows = it.totalRows ?: 0,
                    totalInOrders = it.totalInOrders ?: 0,
                    totalOnShelf = it.totalOnShelf ?: 0,
                    averageUnitCost = it.averageUnitCost ?: 0.0,
                    averageSellingPrice = it.averageSellingPrice ?: 0.0
                )
            } ?: CountInventoryItem(
            totalRows = 0,
            totalInOrders = 0,
            totalOnShelf = 0,
            averageUnitCost = 0.0,
            averageSellingPrice = 0.0
        )
        // The counts are not narrowed by the text query, so totalRows can be larger than the
        // number of items the text search matches.
        return CountInventoryItems(
            counts = countItems,
            items = items
        )

    }

    // Creates or updates the item; for a newly created item, also adds its device types,
    // SKUs, brands and models. Returns the id reported by createOrUpdateInventoryItem.
    internal suspend fun createBulkInventoryItem(
        item: InventoryItem,
        deviceBrands: List<DeviceBrand>,
        deviceModels: List<DeviceModel>,
        deviceTypes: List<DeviceTypes>,
        skus: List<String>
    ): Int {
        // The other-part record is sent with id 0 and before the item is saved, so it
        // is never tied to the id returned below. It is created even when that save fails.
        if (item.otherPartType != null) {
            createInventoryItemOtherPart(
                item = InventoryItemOtherPart(
                    id = 0,
                    storeId = item.storeId,
                    category = item.category,
                    name = item.otherPartType!!
                )
            )
        }
        // Unlike createInventoryItem, the brands and models arrive as objects and are linked by
        // their ids without any name lookup.
        val inventoryItemId = createOrUpdateInventoryItem(item)

        // Stops before adding links when nothing was saved (a result of 0) or when the input
        // already had an id, meaning an update. Only a new row gets device types, SKUs, brands and
        // models.
        if (inventoryItemId == 0 || item.id != 0) {
            return inventoryItemId
        }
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
        // Every brand in the list is linked, with no check on its name or on duplicates, and the
        // models below are handled the same way.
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
     * Overloads the JSON-string bulkInsertInventoryItems further down. This version takes
     * BulkInventoryItem objects and returns the List<Unit> produced inside coroutineScope, so it
     * returns only after that scope completes.
     */
    suspend fun bulkInsertInventoryItems(items: List<BulkInventoryItem>): List<Unit> =
        coroutineScope(InventoryClientBulkInsertInventoryItemsClosure2(items, this))

    // Removes every device type currently linked to the given inventory item.
    private suspend fun deleteInventoryItemDeviceType(inventoryItemId: Int) {
        // Reads the item's current device-type rows, then deletes each one by inventory item id
        // and type. If there are no rows, no mutation is sent.
        val response = graphileClient.query(query = GetInventoryItemsDeviceTypeQuery(inventoryItemId = inventoryItemId)).lanteNixExecute()
        val inventoryItemDeviceTypes = response.lanteNixData()?.checkinInventoryItemDeviceTypes

        val deviceTypes = inventoryItemDeviceTypes?.nodes?.map { it.checkinInventoryItemDeviceTypeFragment } ?: emptyList()

        deviceTypes.forEach { deviceType: CheckinInventoryItemDeviceTypeFragment ->
            graphileClient.mutation(
                mutation = DeleteInventoryItemDeviceTypeMutation(
                    inventoryItemId = inventoryItemId,
                    type = deviceType.type
                )
            ).lanteNixExecute()
        }
    }

    // Suspending routines that remove an inventory item's device brands, device models and SKUs
    // through the GraphQL client.
    private suspend fun deleteInventoryItemDeviceBrands(inventoryItemId: Int) {
        // Reads the brand links and deletes each one by inventory item id and brand id, one
        // mutation per link.
        val deviceAllowedBrands =
            graphileClient.query(
                GetInventoryItemDeviceBrandsQuery(inventoryItemId = inventoryItemId)
            ).lanteNixExecute().lanteNixData().checkinInventoryItemBrands?.nodes?.map { bn -> bn.checkinInventoryItemBrandFragment }
                ?: emptyList()

        deviceAllowedBrands.forEach { deviceAllowedBrand ->
            graphileClient.mutation(
                DeleteInventoryItemDeviceBrandsMutation(
                    inventoryItemId = inventoryItemId, brandId = deviceAllowedBrand.brandId
                )
            ).lanteNixExecute()
        }

    }

    /**
     * Reads the model links through toInventoryItemDeviceModel, so a link with a null model throws
     * before any delete is sent.
     */
    private suspend fun deleteInventoryItemDeviceModels(inventoryItemId: Int) {
        val deviceAllowedModels = graphileClient.query(
            GetInventoryItemDeviceModelsQuery(inventoryItemId = inventoryItemId)
        ).lanteNixExecute().lanteNixData().checkinInventoryItemDeviceModels?.nodes?.map { mn ->
            mn.checkinInventoryItemDeviceModelFragment.toInventoryItemDeviceModel()
        } ?: emptyList()

        deviceAllowedModels.forEach { deviceAllowedModel ->
            graphileClient.mutation(
                DeleteInventoryItemDeviceModelsMutation(
                    inventoryItemId = inventoryItemId, modelId = deviceAllowedModel.model.id
                )
            ).lanteNixExecute()
        }
    }

    /**
     * Passes a one-element id list because the SKU query takes a list of ids, then deletes each
     * SKU of the item one at a time.
     */
    private suspend fun deleteInventoryItemSkus(inventoryItemId: Int) {
        val inventoryItemSkus = graphileClient.query(
            GetInventoryItemsSkusQuery(
                inventoryItemIds = listOf(inventoryItemId)
            )
        ).lanteNixExecute().lanteNixData().checkinInventoryItemSkuses?.nodes?.map { sn -> sn.checkinInventoryItemSkusFragment }
            ?: emptyList()
        inventoryItemSkus.forEach { invSku ->
            graphileClient.mutation(
                DeleteInventoryItemSkusMutation(
                    inventoryItemId = inventoryItemId, sku = invSku.sku
                )
            ).lanteNixExecute()
        }
    }

	/*
	 * Moves an inventory item: loads the brands and models by name, works out
	 * the part types, saves the changed item and rewrites its device type,
	 * brand and model links.
	 */
	suspend fun moveInventoryItem(moveItem: MoveInventoryItem) {

		// Both name queries are built here and executed below, before their data is read. Brand
		// and model names with no match drop out of the result lists.
		val inventoryBrands = graphileClient.query(
			GetDeviceBrandsByNamesQuery(
				names = moveItem.brandNames
			)
		)

		val inventoryModels = graphileClient.query(
			GetDeviceModelsByNamesQuery(
				names = moveItem.modelNames
			)
		)

		//Make API call
		val inventoryBrandsData = inventoryBrands.lanteNixExecute()
		// Only the executed responses are read from here on. The query objects above are not used
		// again.
		val inventoryModelsData = inventoryModels.lanteNixExecute()

		val inventoryBrandsResultList =
			inventoryBrandsData.lanteNixData().deviceBrands?.nodes?.map { it.deviceBrandFragment } ?: emptyList()

		val inventoryModelsResultList =
			inventoryModelsData.lanteNixData().deviceModels?.nodes?.map { it.deviceModelFragment } ?: emptyList()

		//PART TYPES FOR INVENTORY ITEM
		val partType: CheckinInventoryPartTypes? = if (moveItem.partType != null){
			// A new part type counts as known when its uppercase form with spaces replaced by
			// underscores equals an entry's toString. For example, "back glass" is checked as
			// "BACK_GLASS" and becomes that entry if such an entry exists. An unknown value gives
			// a null partType.
			if (CheckinInventoryPartTypes.entries.map { it.toString() }.contains(
					moveItem.partType!!.uppercase().replace(" ", "_"))
			){
				// With no new part type given, the item's own partType is kept and may be
				// null.
				moveItem.partType!!.toCheckinInventoryPartTypes()
			} else null
		} else moveItem.item.partType

		//UPDATE ITEM
		val partTypesOther: String? = if (moveItem.partType != null){
			// This is the mirror of partType. When a new part type is known, the other part is
			// cleared. When it is unknown, the raw string becomes the other part. When no new part
			// type is given, the item's own otherPartType is kept.
			if (CheckinInventoryPartTypes.entries.map { it.toString() }.contains(
					moveItem.partType!!.uppercase().replace(" ", "_"))
			){
				null
			} else moveItem.partType!!
		} else moveItem.item.otherPartType


		// The copy keeps the item's id and every other field, and changes only the part type,
		// other part type and category.
		val updateInventoryItem = moveItem.item.copy(
			partType = partType,
			otherPartType = partTypesOther,
			category = moveItem.category

		)
		// The other part must exist for the store and the new category before the update runs.
		// updateInventoryItem resolves otherPartId by name, so without this step an unknown name
		// would save as null.
		if (partTypesOther != null &&
			getOtherPartType(updateInventoryItem.storeId, partTypesOther, updateInventoryItem.category) == null
		) {
			createInventoryItemOtherPart(
				InventoryItemOtherPart(
					0,
					updateInventoryItem.storeId,
					updateInventoryItem.category,
					partTypesOther
				)
			)
		}
		// The item is saved before its links are rewritten, and each kind of link is deleted in
		// full and then recreated from the move request.
		updateInventoryItem(updateInventoryItem)

		//INVENTORY ITEM DEVICE TYPE
		deleteInventoryItemDeviceType(updateInventoryItem.id)
		// Device types come straight from moveItem.deviceTypes. An empty list leaves the item with
		// no device types.
		moveItem.deviceTypes.forEach {

			createInventoryItemDeviceType(
				InventoryItemDeviceType(
					inventoryItemId = updateInventoryItem.id,
					type = it
				)
			)
		}

		//DELETE INVENTORY ITEM DEVICE BRANDS
		deleteInventoryItemDeviceBrands(updateInventoryItem.id)
		// Only brands that the name query returned are linked, so a misspelled name removes that
		// brand from the item without adding a replacement.
		inventoryBrandsResultList.forEach {

			createInventoryItemBrand(
				InventoryItemBrand(
				inventoryItemId = updateInventoryItem.id,
				brandId = it.id
				)
			)
		}

		//DELETE INVENTORY ITEM DEVICE MODELS
		deleteInventoryItemDeviceModels(updateInventoryItem.id)
		inventoryModelsResultList.forEach {

			createInventoryItemDeviceModel(
				InventoryItemDeviceModel(
					updateInventoryItem.id,
					it.toDeviceModel())
			)
		}
	}

    /**
     * Returns one page of items. A missing batch connection returns an empty list early instead of
     * mapping null.
     */
    suspend fun getInventoryItems(limit: Int, offset: Int): List<InventoryItem> {
        val response = graphileClient
            .query(GetInventoryItemsQuery(limit = limit, offset = offset))
            .lanteNixExecute()

        val items = response
            .lanteNixData()
            .getCheckinInventoryItemsBatch
            ?.nodes
            ?: return emptyList()

        return items.map { item -> item.checkinInventoryItemFragment.toInventoryItem() }
    }

    /**
     * Adjusts stock for one order event. Reducing stock takes one unit off the shelf and adds it
     * to orders, and restoring does the reverse. An unknown id returns without sending anything.
     */
    suspend fun handleInventoryItemStock(inventoryItemId: Int, reduceStock: Boolean) {
        val inventoryItemFull = graphileClient
            .query(GetInventoryItemByIdQuery(id = inventoryItemId))
            .lanteNixExecute()
            .lanteNixData()
            .checkinInventoryItem
            ?.checkinInventoryItemFragment

        if (inventoryItemFull == null) {
            return
        }

        // onShelf always moves by exactly one in either direction and has no lower or upper bound
        // applied. For example, onShelf 3 with a reduction becomes 2, and with a restore becomes
        // 4.
        var currentOnShelf: Int = inventoryItemFull.onShelf
        currentOnShelf = if (reduceStock) {
            currentOnShelf - 1
        }
        else {
            currentOnShelf + 1
        }

        var currentInOrders: Int = inventoryItemFull.inOrders
        currentInOrders = if (reduceStock) {
            currentInOrders + 1
        }
        else {
            // Only inOrders is floored at zero. For example, restoring with inOrders 0 and onShelf
            // 2 gives onShelf 3 and inOrders 0, while a reduction from the same state gives
            // onShelf 1 and inOrders 1.
            if (currentInOrders > 0) {
                currentInOrders - 1
            }
            else {
                0
            }
        }

        // The counts are computed from the values just read and written back as absolute numbers,
        // not as increments.
        graphileClient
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
     * Looks for an existing item whose store, category, name, part ids, flags, stock and prices
     * all equal the arguments, and returns the first match or null.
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
        // A null otherPartType is looked up as an empty name. When no other part is found,
        // otherPartId is sent as null in the match below.
        val checkinInventoryItemOtherPart = graphileClient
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

        // Every field is passed as a filter, so a difference in any single value, for example
        // unitCost 10.0 against 10.5, means no match is found.
        val inventoryItems = graphileClient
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

        val inventoryItem = inventoryItems?.firstOrNull()
        return inventoryItem?.checkinInventoryItemFragment?.toInventoryItem()
    }

    /**
     * Sends a JSON string as a single mutation and does not read or return the response. The other
     * bulk JSON inserts below follow the same shape.
     */
    suspend fun bulkInsertInventoryItems(inventoryItemsJson: String) {
        graphileClient
            .mutation(
                BulkInsertInventoryItemsMutation(inventoryItemsJson)
            )
            .lanteNixExecute()
    }

    /**
     * Uses a separate mutation from bulkInsertInventoryItems for JSON payloads whose rows carry no
     * ids.
     */
    suspend fun bulkInsertInventoryItemsNoIds(inventoryItemsJson: String) {
        graphileClient
            .mutation(
                BulkInsertInventoryItemsNoIdsMutation(inventoryItemsJson)
            )
            .lanteNixExecute()
    }

    suspend fun bulkInsertInventoryItemBrands(inventoryItemBrandsJson: String) {
        graphileClient
            .mutation(
                BulkInsertInventoryItemBrandsMutation(inventoryItemBrandsJson)
            )
            .lanteNixExecute()
    }

    suspend fun bulkInsertInventoryItemDeviceTypes(inventoryItemDeviceTypesJson: String) {
        graphileClient
            .mutation(
                BulkInsertInventoryItemDeviceTypesMutation(inventoryItemDeviceTypesJson)
            )
            .lanteNixExecute()
    }

    suspend fun bulkInsertInventoryItemDeviceModels(inventoryItemModelsJson: String) {
        graphileClient
            .mutation(
                BulkInsertInventoryItemDeviceModelsMutation(inventoryItemModelsJson)
            )
            .lanteNixExecute()
    }

    /**
     * Inserts inventory item other devices.
     *
     * @param inventoryItemOtherDevicesJson The JSON representation of the inventory item other devices.
     */
    suspend fun bulkInsertInventoryItemOtherDevices(inventoryItemOtherDevicesJson: String) {
        val mutation = BulkInsertInventoryItemOtherDevicesMutation(inventoryItemOtherDevicesJson)
        graphileClient.mutation(mutation).lanteNixExecute()
    }

    /**
     * Inserts inventory item SKUs.
     *
     * @param inventoryItemSkusJson The JSON representation of the inventory item SKUs.
     */
    suspend fun bulkInsertInventoryItemSkus(inventoryItemSkusJson: String) {
        val mutation = BulkInsertInventoryItemSkusMutation(inventoryItemSkusJson)
        graphileClient.mutation(mutation).lanteNixExecute()
    }

    /**
     * Inserts inventory item other parts.
     *
     * @param inventoryItemOtherPartsJson The JSON representation of the inventory item other parts.
     */
    suspend fun bulkInsertInventoryItemOtherParts(inventoryItemOtherPartsJson: String) {
        val mutation = BulkInsertInventoryItemOtherPartsMutation(inventoryItemOtherPartsJson)
        graphileClient.mutation(mutation).lanteNixExecute()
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
        // The positional arguments are store, part name and category, in the same order as the
        // named arguments used in getMigrationInventoryItem.
        val query = GetInventoryItemOtherPartNameQuery(
            storeId,
            name,
            category.toGraphQl()
        )
        val response = graphileClient.query(query).lanteNixExecute()
        return response.lanteNixData()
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
        graphileClient.mutation(mutation).lanteNixExecute()
    }

    /**
     * Updates the skus for an inventory item.
     *
     * @param inventoryItemId The ID of the inventory item to update.
     * @param itemSkusJson The JSON representation of the new skus for the inventory item.
     */
    suspend fun updateInventorySkus(inventoryItemId: Int, itemSkusJson: String) {
        // The delete runs first so that the new SKUs replace the old ones instead of being added
        // to them. Until the insert completes, the item has no SKUs.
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
        // A single mutation reassigns every item linked to actualBrandId to newBrandId. Nothing is
        // read back.
        graphileClient.mutation(
            UpdateInventoryItemsBrandMutation(actualBrandId, newBrandId)
        ).lanteNixExecute()
    }

    /**
     * Moves the inventory items of one model to another model.
     *
     * @param actualModelId The ID of the model currently set on the inventory items.
     * @param newModelId The ID of the new model for the inventory items.
     */
    suspend fun updateInventoryItemModels(actualModelId: Int, newModelId: Int) {
        graphileClient.mutation(
            UpdateInventoryItemsModelMutation(actualModelId, newModelId)
        ).lanteNixExecute()
    }

    /**
     * Retrieves the inventory items for the specified models.
     * @param modelIds The IDs of the models for which inventory items should be retrieved.
     * @return A list of inventory item device models that match the specified model IDs.
     */
    suspend fun getInventoryItemsByModels(modelIds: List<Int>): List<InventoryItemDeviceModel> {
        val query = GetInventoryModelsByModelIdsQuery(modelIds)
        val inventoryItemDeviceModels = graphileClient.query(query).lanteNixExecute().lanteNixData().checkinInventoryItemDeviceModels?.nodes
        // Each node goes through toInventoryItemDeviceModel, so a link with a null model raises
        // NullPointerException. A missing connection gives an empty list.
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
        // Takes raw ids instead of an InventoryItemDeviceModel and, unlike
        // createInventoryItemDeviceModel, does not read the inserted row's integer.
        graphileClient.mutation(InsertInventoryItemDeviceModelMutation(inventoryItemId, modelId)).lanteNixExecute()
    }

    /**
     * Deletes the relationships between inventory items and a model.
     *
     * @param modelId The ID of the model whose relationships are removed.
     */
    suspend fun deleteInventoryItemModelRelationship(modelId: Int) {
        // Deletes all item links to the model in one mutation, whichever items they belong to.
        graphileClient.mutation(DeleteInventoryItemModelRelationshipMutation(modelId)).lanteNixExecute()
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
        val query = GetBatchInventoryModelsByModelIdsQuery(offset, limit, modelIds)
        val inventoryItemDeviceModels = graphileClient.query(query).lanteNixExecute().lanteNixData().checkinInventoryItemDeviceModels?.nodes
        // This is the paged form of the overload above, with offset and limit passed through to
        // the batch query. Null models raise NullPointerException in the same way.
        return inventoryItemDeviceModels?.map { inventoryItem ->
            inventoryItem.checkinInventoryItemDeviceModelFragment.toInventoryItemDeviceModel()
        } ?: listOf()
    }
}
