package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceModelColor
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.service.graphql.GetDeviceModelColorsByModelQuery
import com.lantenix.service.graphql.SearchDeviceModelsByNameAndTypeQuery
import com.lantenix.service.graphql.SearchDeviceModelsByTypeAndBrandQuery

class DeviceClient {
    suspend fun getDeviceModelsByTypeAndBrand(
        deviceTypes: List<DeviceTypes>,
        brandIds: List<Int>,
    ): List<DeviceModel> {
        val gqlTypes = deviceTypes.map { it.toGraphQl() }
        val response = getGraphileClient()
            .query(SearchDeviceModelsByTypeAndBrandQuery(gqlTypes, brandIds))
            .lanteNixExecute()
        // A missing deviceModels connection or nodes list gives an empty result instead of null.
        return response.lanteNixData().deviceModels?.nodes?.map { it.deviceModelFragment.toDeviceModel() }
            ?: emptyList()
    }

    suspend fun searchDeviceModelsByNameAndType(
        query: String,
        deviceTypes: List<DeviceTypes>,
        brandIds: List<Int>,
    ): List<DeviceModel> {
        // Wraps the text in % wildcards for a substring LIKE match, e.g. "pix" becomes "%pix%"; %
        // or _ typed by the user stay wildcards.
        val likeQuery = "%$query%"
        val gqlTypes = deviceTypes.map { it.toGraphQl() }
        val response = getGraphileClient()
            .query(SearchDeviceModelsByNameAndTypeQuery(likeQuery, gqlTypes, brandIds))
            .lanteNixExecute()
        return response.lanteNixData().deviceModels?.nodes?.map { it.deviceModelFragment.toDeviceModel() }
            ?: emptyList()
    }

    /**
     * Fetches device models of the given types and brands:
     * - empty [brandNames]: models from all brands
     * - otherwise: models from the brands matching [brandNames]
     * A non-empty [query] additionally searches by model name.
     * @param deviceTypes empty list means across all types
     */
    suspend fun getCheckedModels(
        query: String,
        deviceTypes: List<DeviceTypes>,
        brandNames: List<String>,
    ): List<DeviceModel> {
        // An empty type list is widened to every DeviceTypes entry, so the query filter is never
        // given an empty type set.
        val types = deviceTypes.ifEmpty { DeviceTypes.entries }
        val targetBrandIds = if (brandNames.isEmpty()) {
            // With no brand names, every brand id is fetched and passed explicitly; this costs an
            // extra request before the model query.
            getAllDeviceBrands().map { it.id }
        } else {
            // Names with no matching brand yield an empty id list, which is passed on unchanged
            // rather than falling back to all brands.
            getDeviceBrandsByName(brandNames).map { it.id }
        }

        return if (query.isNotEmpty()) {
            searchDeviceModelsByNameAndType(query, types, targetBrandIds)
        } else {
            getDeviceModelsByTypeAndBrand(types, targetBrandIds)
        }
    }

    suspend fun getDeviceModelColorsByModel(
        modelId: Int,
    ): List<DeviceModelColor> {
        val response = getGraphileClient()
            .query(GetDeviceModelColorsByModelQuery(modelId))
            .lanteNixExecute()
        // Missing colors or nodes yield an empty list.
        return response.lanteNixData().deviceModelColors?.nodes?.map { it.deviceModelColorFragment.toDeviceModelColor() }
            ?: emptyList()
    }
}
