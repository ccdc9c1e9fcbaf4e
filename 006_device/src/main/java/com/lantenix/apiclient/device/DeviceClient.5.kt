package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceIssuePricing
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.toClientSide
import com.lantenix.service.graphql.GetOrganizationDeviceModelsBatchQuery
import com.lantenix.service.graphql.GetOrganizationStoreDeviceModelsQuery
import com.lantenix.service.graphql.UpdateStoreDeviceIssuePriceByModelMutation
import com.lantenix.service.graphql.type.IntFilter
import com.lantenix.service.graphql.type.StoreRelationshipDeviceRepairPricePatch
import com.lantenix.service.graphql.type.UpdateStoreRelationshipDeviceRepairPriceInput
import com.apollographql.apollo.api.Optional

class DeviceClient {

    suspend fun updateStoreDeviceIssuePrice(
        modelId: Int,
        issueId: Int,
        storeId: Int,
        price: Double?,
        ignorePrice: Boolean
    ): DeviceIssuePricing? {
        // Both patch fields are always sent as present, so a null price is sent as an explicit
        // null in the patch.
        val input = UpdateStoreRelationshipDeviceRepairPriceInput(
            patch = StoreRelationshipDeviceRepairPricePatch(
                customPrice = Optional.present(price),
                ignorePrice = Optional.present(ignorePrice),
            ),
            storeId = storeId,
            deviceModelRepairId = issueId,
            deviceModelId = modelId
        )
        val response = graphileClient.mutation(UpdateStoreDeviceIssuePriceByModelMutation(input)).lanteNixExecute()
        // Returns null when the mutation payload or any nested field along the chain is absent.
        return response.lanteNixData().updateStoreRelationshipDeviceRepairPrice?.storeRelationshipDeviceRepairPrice
            ?.organizationStoreDeviceIssuePriceByModelFragment?.toUsableModel()
    }

    /**
     * Creates the store price for the issue when none exists yet; otherwise updates it only when
     * [shouldUpdate] is set, and returns the existing pricing unchanged when it is not.
     */
    suspend fun createOrUpdateStoreDeviceIssuePrice(
        modelId: Int,
        issueId: Int,
        storeId: Int,
        price: Double,
        ignorePrice: Boolean,
        shouldUpdate: Boolean = false,
    ): DeviceIssuePricing? {
        // Lookup and write are separate calls, so another writer can create the price between
        // them.
        val pricing = getStoreDeviceIssuePrice(modelId, issueId, storeId)
        return if (pricing == null) {
            createStoreDeviceIssuePrice(modelId, issueId, storeId, price, ignorePrice)
        } else {
            // When a price exists and shouldUpdate is false, the stored values are returned and
            // the given price and ignorePrice are not applied.
            if (shouldUpdate) {
                updateStoreDeviceIssuePrice(modelId, issueId, storeId, price, ignorePrice)
            } else {
                pricing
            }
        }
    }

    /**
     * Filters device models by an exact match on organizationId and fetches them in one query
     * without paging.
     */
    suspend fun getOrganizationModels(organizationId: Int): List<DeviceModel> {
        val response = graphileClient.query(
            GetOrganizationStoreDeviceModelsQuery(
                IntFilter(equalTo = Optional.present(organizationId))
            )
        ).lanteNixExecute()

        // A missing organizationRelationshipDeviceModels or nodes gives an empty list instead of
        // an error.
        return response.lanteNixData().organizationRelationshipDeviceModels?.nodes?.map {
            it.organizationStoreDeviceModelsFragment.toUsableModel()
        } ?: listOf()
    }

    suspend fun getOrganizationDeviceModels(organizationId: Int, offset: Int, limit: Int): List<DeviceModel> {
        val response = graphileClient.query(GetOrganizationDeviceModelsBatchQuery(organizationId, offset, limit)).lanteNixExecute()
        // The "!!" throws if the response has no organizationRelationshipDeviceModels; nodes whose
        // model is null are dropped, so the result can hold fewer than limit entries.
        return response.lanteNixData().organizationRelationshipDeviceModels!!.nodes
            .mapNotNull { it.model?.let { model ->
                DeviceModel(
                    id = model.id,
                    brandId = model.brandId,
                    modelName = model.name,
                    deviceType = model.type.toClientSide(),
                    sortOrder = model.sortOrder,
                    modelNumbers = model.modelNumbers.split(","
                    )
                )
            } }
    }
}
