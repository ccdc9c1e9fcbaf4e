package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.DeleteInventoryItemDeviceBrandsMutation
import com.lantenix.service.graphql.DeleteInventoryItemDeviceModelsMutation
import com.lantenix.service.graphql.DeleteInventoryItemSkusMutation
import com.lantenix.service.graphql.GetInventoryItemDeviceBrandsQuery
import com.lantenix.service.graphql.GetInventoryItemDeviceModelsQuery
import com.lantenix.service.graphql.GetInventoryItemsSkusQuery

// Suspending routines that remove an inventory item's device brands, device models and SKUs
// through the GraphQL client.
class InventoryClient {

    private suspend fun deleteInventoryItemDeviceBrands(inventoryItemId: Int) {
        // A null brand connection or null node list becomes an empty list, so an item with no
        // brands issues no delete calls.
        val deviceAllowedBrands =
            lanteNixData(
                lanteNixExecute(
                    graphileClient.query(
                        GetInventoryItemDeviceBrandsQuery(inventoryItemId = inventoryItemId)
                    ),
                )
            ).checkinInventoryItemBrands?.nodes?.map { bn -> bn.checkinInventoryItemBrandFragment }
                ?: emptyList()

        // Each link is removed by its own mutation, one after another in list order, and the loop
        // only goes on if the previous call returns. If one call throws partway, the links already
        // deleted stay deleted.
        deviceAllowedBrands.forEach { deviceAllowedBrand ->
            lanteNixExecute(
                apolloClient = graphileClient.mutation(
                    DeleteInventoryItemDeviceBrandsMutation(
                        inventoryItemId = inventoryItemId, brandId = deviceAllowedBrand.brandId
                    )
                )
            )
        }

    }

    private suspend fun deleteInventoryItemDeviceModels(inventoryItemId: Int) {
        val deviceAllowedModels = lanteNixData(
            lanteNixExecute(
                graphileClient.query(
                    GetInventoryItemDeviceModelsQuery(inventoryItemId = inventoryItemId)
                )
            )
        ).checkinInventoryItemDeviceModels?.nodes?.map { mn ->
            mn.checkinInventoryItemDeviceModelFragment.toInventoryItemDeviceModel()
        } ?: emptyList()

        // Models are keyed by the nested model id, read after conversion to the model type.
        deviceAllowedModels.forEach { deviceAllowedModel ->
            lanteNixExecute(
                graphileClient.mutation(
                    DeleteInventoryItemDeviceModelsMutation(
                        inventoryItemId = inventoryItemId, modelId = deviceAllowedModel.model.id
                    )
                )
            )
        }
    }

    /**
     * The SKU query takes a list of item ids. Here it is a one-element list, so every returned SKU
     * is taken to belong to this item.
     */
    private suspend fun deleteInventoryItemSkus(inventoryItemId: Int) {
        val inventoryItemSkus = lanteNixData(
            lanteNixExecute(
                graphileClient.query(
                    GetInventoryItemsSkusQuery(
                        inventoryItemIds = listOf(inventoryItemId)
                    )
                )
            )
        ).checkinInventoryItemSkuses?.nodes?.map { sn -> sn.checkinInventoryItemSkusFragment }
            ?: emptyList()
        // Each SKU is deleted by item id plus SKU value, not by a row id. Two rows with the same
        // SKU lead to two delete calls with identical arguments.
        inventoryItemSkus.forEach { invSku ->
            lanteNixExecute(
                graphileClient.mutation(
                    DeleteInventoryItemSkusMutation(
                        inventoryItemId = inventoryItemId, sku = invSku.sku
                    )
                )
            )
        }
    }
}
