package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckinInventoryCategories
import com.lantenix.client.model.checkin.CountInventoryItem
import com.lantenix.client.model.checkin.CountInventoryItems
import com.lantenix.client.model.checkin.DeviceBrandConfiguration
import com.lantenix.client.model.checkin.InventoryItem
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.service.graphql.CountAllInventoryItemsByStoreQuery
import com.lantenix.service.graphql.GetDeviceBrandsConfigurationsQuery
import com.lantenix.service.graphql.GetSimilarInventoryItemsByStoreQuery
import com.lantenix.service.graphql.SearchQueryAllInventoryItemsByStoreMutation

/**
 * Loads device brand configurations, similar inventory items and inventory
 * counts and search results from the GraphQL service.
 */
class InventoryClient {

    /**
     * A missing configurations field or node list yields an empty list rather than an error.
     */
    suspend fun getDeviceBrandsConfigurations(): List<DeviceBrandConfiguration> {
        return graphileClient.query(
            GetDeviceBrandsConfigurationsQuery()
        ).lanteNixExecute()
            .lanteNixData().checkinDeviceConfigurations?.nodes?.map {
                toDeviceBrandConfiguration(it.checkinDeviceConfigurationsFragment)
            } ?: emptyList()

    }

    suspend fun getSimilarInventoryItemByStore(
        name: String,
        storeId: Int,
        id: Int
    ): List<InventoryItem> {
        // Matches are looked up by name within the store; the item with the given id is dropped,
        // so an item is never listed as similar to itself.
        return graphileClient.query(
            GetSimilarInventoryItemsByStoreQuery(name, storeId)
        ).lanteNixExecute().lanteNixData().checkinInventoryItems?.nodes?.map {
            it.checkinInventoryItemFragment.toInventoryItem()
        }?.filter { it.id != id } ?: emptyList()

    }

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
        // Part types are lowercased before being sent, in both the search and the count, so the
        // two requests filter the same way.
        val partsTypesParam: List<String> = getPartTypes(partTypes)
        // A mutation is used for the search; its items come back as a plain list rather than under
        // nodes.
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


        // The count query takes the same filters as the search but no text query, offset or limit,
        // so the counts cover every matching item in the store rather than just the returned page.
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
        // The result always holds a counts value: if the count query yields no row, or a field is
        // null, zeros stand in, so callers never need a null check.
        return CountInventoryItems(
            counts = countItems,
            items = items
        )

    }


}
