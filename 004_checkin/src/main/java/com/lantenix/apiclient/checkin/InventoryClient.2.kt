package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.client.model.checkin.InventoryItem
import com.lantenix.service.graphql.GetInventoryOtherPartQuery
import com.lantenix.service.graphql.InsertOrUpdateInventoryItemMutation
import com.lantenix.service.graphql.UpdateInventoryItemMutation
import com.apollographql.apollo.ApolloClient

/**
 * Wraps the Graphile Apollo client for creating and updating check-in inventory items.
 */
class InventoryClient(
  private val graphileApiClient: GraphileApiClient
) {

  private fun getGraphileClient(): ApolloClient = graphileApiClient.getGraphileClient()

  /**
   * Looks up the other part's id for the store, then inserts or updates the item and returns the
   * id from the mutation result.
   */
  suspend fun createOrUpdateInventoryItem(inventoryItem: InventoryItem): Int {
    var otherPartId: Int? = null
    // check for other part id
    if(inventoryItem.otherPartType != null) {
      val otherPartQuery = getGraphileClient().query(
          GetInventoryOtherPartQuery(
              storeId = inventoryItem.storeId,
              partType = inventoryItem.otherPartType ?: ""
          )
      ).lanteNixExecute()
      // Only the first matching other part is used; if the query returns no nodes, otherPartId
      // stays null and the item is saved without one.
      otherPartId = otherPartQuery.lanteNixData().checkinInventoryItemOtherParts?.nodes
          ?.firstOrNull()?.checkinInventoryItemOtherPartFragment?.id
    }

    // run the create update
    val response = getGraphileClient().mutation(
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

    // Falls back to 0 when the mutation returns no integer, so callers must treat 0 as "no id"
    // rather than a real item.
    return response
  }

  /**
   * Updates the InventoryItem.
   */
  suspend fun updateInventoryItem(inventoryItem: InventoryItem): Int {
    // check for other part id
    var otherPartId: Int? = null
    // The lookup runs only when otherPartType is set; otherwise otherPartId is sent as null.
    if(inventoryItem.otherPartType != null) {
      val otherPartQuery = getGraphileClient().query(
          GetInventoryOtherPartQuery(
              storeId = inventoryItem.storeId,
              partType = inventoryItem.otherPartType ?: ""
          )
      ).lanteNixExecute()
      // Same lookup as in create: the first match wins, and no match leaves otherPartId null,
      // which the update then sends as-is.
      otherPartId = otherPartQuery.lanteNixData().checkinInventoryItemOtherParts?.nodes
          ?.firstOrNull()?.checkinInventoryItemOtherPartFragment?.id
    }

    // run the update
    getGraphileClient().mutation(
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

}
