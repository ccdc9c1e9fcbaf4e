package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.DeviceBrandConfiguration
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.service.graphql.CreateBulkDeviceModelCapacitiesMutation
import com.lantenix.service.graphql.CreateBulkDeviceModelColorsMutation
import com.lantenix.service.graphql.CreateBulkDeviceModelsMutation
import com.lantenix.service.graphql.DeleteBrandConfigurationByBrandMutation
import com.lantenix.service.graphql.DeleteDeviceBrandMutation
import com.lantenix.service.graphql.DeleteDeviceBrandOrganizationMutation
import com.lantenix.service.graphql.DeleteDeviceModelColorMutation
import com.lantenix.service.graphql.DeleteDeviceModelMutation
import com.lantenix.service.graphql.DeleteDeviceModelOrganizationMutation
import com.lantenix.service.graphql.GetDeviceBrandsConfigurationsQuery
import com.lantenix.service.graphql.GetDeviceModelByModelNumberQuery
import com.lantenix.service.graphql.GetDeviceModelsByBrandAndTypeQuery
import com.lantenix.service.graphql.InsertOrUpdateDeviceBrandConfigurationMutation
import com.lantenix.service.graphql.UpdateDeviceModelBrandMutation

class DeviceClient {

    suspend fun getDeviceModelByModelNumber(modelNumber: String): DeviceModel? {
        val response = graphileClient
            .query(GetDeviceModelByModelNumberQuery(modelNumber))
            .lanteNixExecute().lanteNixData<GetDeviceModelByModelNumberQuery.Data>()

        // Only the first node of the search result is used; if several models share the number the
        // rest are ignored, and a missing list, empty list or absent fragment all yield null.
        return response.searchModelByModelNumbers?.nodes?.firstOrNull()
            ?.deviceModelFragment
            ?.toDeviceModel()
    }

    suspend fun getDeviceModelsByBrandAndType(brandId: Int, type: DeviceTypes): List<DeviceModel> {
        val response = graphileClient
            .query(GetDeviceModelsByBrandAndTypeQuery(brandId, type.toGraphQl()))
            .lanteNixExecute().lanteNixData<GetDeviceModelsByBrandAndTypeQuery.Data>()

        // A null model list from the server becomes an empty list, so callers cannot tell "no
        // models" apart from "no data returned".
        return response.deviceModels?.nodes?.map { it.deviceModelFragment.toDeviceModel() } ?: emptyList()
    }

    suspend fun getAllBrandConfigurations(): List<DeviceBrandConfiguration> {
        val response = graphileClient.query(GetDeviceBrandsConfigurationsQuery()).lanteNixExecute()
            .lanteNixData<GetDeviceBrandsConfigurationsQuery.Data>()

        // A null configuration list is returned as empty rather than null.
        return response.checkinDeviceConfigurations?.nodes?.map { it.checkinDeviceConfigurationsFragment.toDeviceBrandConfiguration() }
            ?: emptyList()
    }

    /**
     * Returns the integer the upsert mutation reports, or 0 when that field is absent, so 0 should
     * be read as "no value returned".
     */
    suspend fun createOrUpdateDeviceBrandConfiguration(item: DeviceBrandConfiguration): Int {
        val response = graphileClient.mutation(
            InsertOrUpdateDeviceBrandConfigurationMutation(
                item.brandId,
                item.type.toString(),
                item.openField
            )
        )
            .lanteNixExecute().lanteNixData<InsertOrUpdateDeviceBrandConfigurationMutation.Data>()
        return response.insertOrUpdateDeviceBrandConfiguration?.integer ?: 0
    }

    /**
     * The data string is passed through unchanged as the mutation argument; its format is whatever
     * the bulk mutation expects, and no result is read back.
     */
    suspend fun createBulkDeviceModels(data: String) {
        graphileClient.mutation(
            CreateBulkDeviceModelsMutation(
                data
            )
        ).lanteNixExecute()
    }

    suspend fun createBulkDeviceModelColors(data: String) {
        graphileClient.mutation(
            CreateBulkDeviceModelColorsMutation(
                data
            )
        ).lanteNixExecute()
    }

    suspend fun createBulkDeviceModelCapacities(data: String) {
        graphileClient.mutation(
            CreateBulkDeviceModelCapacitiesMutation(
                data
            )
        ).lanteNixExecute()
    }

    /**
     * Removes every configuration for the brand in one call, not a single entry.
     */
    suspend fun deleteBrandConfigurationsByBrand(brandId: Int) {
        graphileClient.mutation(
            DeleteBrandConfigurationByBrandMutation(
                brandId
            )
        ).lanteNixExecute()
    }

    suspend fun deleteDeviceModelColor(modelId: Int, color: String) {
        graphileClient.mutation(DeleteDeviceModelColorMutation(modelId, color)).lanteNixExecute()
    }

    suspend fun deleteDeviceModel(modelId: Int) {
        graphileClient.mutation(DeleteDeviceModelMutation(modelId)).lanteNixExecute()
    }

    suspend fun deleteDeviceBrand(brandId: Int) {
        graphileClient.mutation(DeleteDeviceBrandMutation(brandId)).lanteNixExecute()
    }

    suspend fun deleteDeviceModelOrganization(modelId: Int) {
        graphileClient.mutation(DeleteDeviceModelOrganizationMutation(modelId)).lanteNixExecute()
    }

    suspend fun deleteDeviceBrandOrganization(brandId: Int) {
        graphileClient.mutation(DeleteDeviceBrandOrganizationMutation(brandId)).lanteNixExecute()
    }

    /**
     * Moves an existing model under another brand by id; nothing is returned, so success is known
     * only from lanteNixExecute not failing.
     */
    suspend fun updateDeviceModelBrand(modelId: Int, brandId: Int) {
        graphileClient.mutation(UpdateDeviceModelBrandMutation(modelId, brandId)).lanteNixExecute()
    }

}
