package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.apiclient.device.toDeviceBrand
import com.lantenix.apiclient.device.toDeviceModel
import com.lantenix.client.model.checkin.InventoryItem
import com.lantenix.client.model.checkin.InventoryItemBrand
import com.lantenix.client.model.checkin.InventoryItemDeviceModel
import com.lantenix.client.model.checkin.InventoryItemDeviceType
import com.lantenix.client.model.checkin.InventoryItemOtherPart
import com.lantenix.client.model.checkin.InventoryItemSku
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.service.graphql.GetDeviceBrandsByNamesQuery
import com.lantenix.service.graphql.GetDeviceModelsByNamesQuery
import com.apollographql.apollo.api.ApolloResponse

class InventoryClient(private val clients: CoreClients) {


    /**
     * Returns the id from the create-or-update call; 0 means nothing was saved and no associations
     * were attempted.
     */
    suspend fun createInventoryItem(
        inventoryItem: InventoryItem,
        deviceTypes: List<DeviceTypes>,
        skus: List<String>,
        brandNames: List<String>,
        modelNames: List<String>
    ): Int {

        // The other-part record is written before the item itself, and is created with id 0
        // whether or not the item is new.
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
            val deviceBrandsQuery = getGraphileClient().query(GetDeviceBrandsByNamesQuery(brandNames))
            val deviceBrandsQueryResponse: ApolloResponse<GetDeviceBrandsByNamesQuery.Data> =
                lanteNixExecute(deviceBrandsQuery)

            val deviceModelsQuery = getGraphileClient().query(GetDeviceModelsByNamesQuery(modelNames))
            val deviceModelsQueryResponse: ApolloResponse<GetDeviceModelsByNamesQuery.Data> =
                lanteNixExecute(deviceModelsQuery)

            // A missing or null node list becomes an empty list, so no brand links are created
            // rather than failing.
            val brands = lanteNixData(deviceBrandsQueryResponse).deviceBrands?.nodes?.map {
                it.deviceBrandFragment.toDeviceBrand()
            } ?: listOf()

            val models = lanteNixData(deviceModelsQueryResponse).deviceModels?.nodes?.map {
                it.deviceModelFragment.toDeviceModel()
            } ?: listOf()

            // Every device type and SKU is linked as given, without lookup or deduplication.
            deviceTypes.forEach {
                createInventoryItemDeviceType(InventoryItemDeviceType(createdItemId, it))
            }

            skus.forEach {
                createInventoryItemSku(InventoryItemSku(createdItemId, it))
            }

            // Names are matched case-insensitively against the looked-up brands; a name with no
            // match is silently skipped, and a duplicate name yields a duplicate link.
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
}
