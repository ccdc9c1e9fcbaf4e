package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceModelsCount
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.service.graphql.GetDeviceBrandsByNamesQuery
import com.lantenix.service.graphql.GetDeviceBrandsQuery
import com.lantenix.service.graphql.GetDeviceModelsByBrandAndTypeQuery
import com.lantenix.service.graphql.SearchDeviceModelsMutation
import com.lantenix.service.graphql.SearchQueryDeviceModelsMutation

class DeviceClient {

    suspend fun getLastDeviceModelByBrandAndType(
        brandId: Int,
        deviceType: DeviceTypes
    ): DeviceModel? {
        val response = getGraphileClient().query(
            GetDeviceModelsByBrandAndTypeQuery(
                brandId,
                deviceType.toGraphQl(),
            )
        ).lanteNixExecute()
        // Returns the first node the query yields, or null when there are no models or any level
        // of the response is null.
        return response.lanteNixData().deviceModels?.nodes?.firstOrNull()?.deviceModelFragment?.toDeviceModel()
    }

    suspend fun searchDeviceModels(
        storeId: Int, query: String,
        deviceTypes: List<DeviceTypes>, brandNames: List<String>,
        limit: Int, offset: Int,
    ): DeviceModelsCount {
        // With no brand names, every brand is fetched so the search is still limited to known
        // brand ids.
        val devicesBrands = if (brandNames.isEmpty()) {
            // Fetch all brands
            val response = getGraphileClient().query(GetDeviceBrandsQuery()).lanteNixExecute()
            response.lanteNixData().deviceBrands?.nodes?.map { it.deviceBrandFragment }
                ?: emptyList()
        } else {
            // Filter brands by names
            val response = getGraphileClient().query(GetDeviceBrandsByNamesQuery(brandNames)).lanteNixExecute()
            response.lanteNixData().deviceBrands?.nodes?.map { it.deviceBrandFragment }
                ?: emptyList()
        }

        // Fetch devices models
        val types = deviceTypes.ifEmpty { DeviceTypes.entries }
        val deviceTypesNames = types.map { it.name }
        // If the brand lookup yields nothing, this list is empty and is still sent as the brand
        // filter.
        val deviceBrandIds = devicesBrands.map { it.id }

        // An empty query uses the plain search mutation; any non-empty query, even whitespace,
        // goes through the text search with the query passed along.
        val deviceModels = if (query.isEmpty()) {
            val response = getGraphileClient().mutation(
                SearchDeviceModelsMutation(
                    storeId,
                    deviceTypesNames,
                    limit, offset, deviceBrandIds
                )
            ).lanteNixExecute()
            response.lanteNixData().searchDeviceModels?.deviceModels?.map { it.deviceModelFragment.toDeviceModel() } ?: emptyList()
        } else {
            val response = getGraphileClient().mutation(
                SearchQueryDeviceModelsMutation(
                    storeId,
                    deviceTypesNames,
                    limit, offset, query, deviceBrandIds
                )
            ).lanteNixExecute()
            response.lanteNixData().searchQueryDeviceModels?.deviceModels?.map { it.deviceModelFragment.toDeviceModel() } ?: emptyList()
        }

        // The count is always 0 here; only the model list comes from the response.
        return DeviceModelsCount(0, deviceModels)
    }
}
