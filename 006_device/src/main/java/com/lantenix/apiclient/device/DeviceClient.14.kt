package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceBrand
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceModelCapacity
import com.lantenix.client.model.tradein.TradeinModes
import com.lantenix.service.graphql.GetDeviceModelByNameAndBrandMutation
import com.lantenix.service.graphql.GetSmartphoneModelsQuery
import com.lantenix.service.graphql.InsertOrSelectDeviceBrandMutation
import com.lantenix.service.graphql.InsertOrSelectDeviceModelCapacityMutation
import com.lantenix.service.graphql.InsertOrSelectDeviceModelMutation
import com.lantenix.service.graphql.UpdateModelNumbersMutation

// The smartphone model list, brand, model and capacity lookups and updates,
// all run as suspending calls against the GraphQL client.
class DeviceClient {

    suspend fun getSmartphoneDeviceModels(
        query: String,
        offset: Int,
        limit: Int,
        countryCode: String,
        organizationId: Int,
        testType: TradeinModes
    ): List<DeviceModel> {
        // The local shadows the search-text parameter; the parameter is read only inside this
        // constructor call, before the shadow takes effect.
        val query = graphileClient.query(
            GetSmartphoneModelsQuery(
                query,
                offset,
                limit,
                countryCode,
                organizationId,
                testType.toString()
            )
        )

        // A missing search result or node list yields an empty list rather than null, so callers
        // can tell nothing found from a null brand or model lookup.
        return query.lanteNixExecute().lanteNixData().searchSmartphoneDevices?.nodes?.map {
            it.deviceModelFragment.toDeviceModel()
        } ?: emptyList()
    }

    suspend fun insertOrSelectDeviceBrand(brandName: String): DeviceBrand? {

        // Only the first returned brand is used; if the mutation returns none, or the payload is
        // absent, the result is null.
        return graphileClient.mutation(InsertOrSelectDeviceBrandMutation(brandName))
                                  .lanteNixExecute()
                                  .lanteNixData()
                                  .insertOrSelectDeviceBrand
                                  ?.deviceBrands
                                  ?.firstOrNull()
                                  ?.deviceBrandFragment
                                  ?.toDeviceBrand()
    }

    suspend fun insertOrSelectDeviceModel(
        type: String,
        brandId: Int,
        modelName: String,
        sortOrder: Int? = null
    ) : DeviceModel? {
        return graphileClient.mutation(
            InsertOrSelectDeviceModelMutation(type, brandId, modelName, sortOrder)
        ).lanteNixExecute().lanteNixData().insertOrSelectDeviceModel
            ?.deviceModels?.firstOrNull()?.deviceModelFragment?.toDeviceModel()
    }

    suspend fun insertOrSelectDeviceModelCapacity(modelId: Int, capacity: Int): DeviceModelCapacity? {
        return graphileClient.mutation(InsertOrSelectDeviceModelCapacityMutation(modelId, capacity)).lanteNixExecute().lanteNixData()
            .insertOrSelectDeviceModelCapacities?.deviceModelCapacities?.firstOrNull()?.deviceModelCapacityFragment?.toDeviceModelCapacity()
    }

    /**
     * The model numbers go as one string; the returned model is the updated record, or null if
     * none was returned.
     */
    suspend fun updateModelNumbers(modelId: Int, modelNumbers: String): DeviceModel? {
        return graphileClient.mutation(UpdateModelNumbersMutation(modelId, modelNumbers)).lanteNixExecute().lanteNixData()
            .updateDeviceModel?.deviceModel?.deviceModelFragment?.toDeviceModel()
    }

    suspend fun getDeviceModelByNameAndBrand(modelName: String, brandName: String): DeviceModel? {
        // Brand name goes first here although the method takes the model name first; the order
        // follows the mutation's constructor, so swapping these would send each name into the
        // wrong field.
        return graphileClient.mutation(GetDeviceModelByNameAndBrandMutation(brandName, modelName)).lanteNixExecute().lanteNixData()
            .searchModelByNameAndBrand?.deviceModels?.firstOrNull()?.deviceModelFragment?.toDeviceModel()
    }
}
