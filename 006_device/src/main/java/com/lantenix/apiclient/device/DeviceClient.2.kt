package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceBrand
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceModelCapacity
import com.lantenix.client.model.device.DeviceModelColor
import com.lantenix.service.graphql.GetAllDeviceModelCapacitiesQuery
import com.lantenix.service.graphql.GetAllDeviceModelColorsQuery
import com.lantenix.service.graphql.GetAllDeviceModelsQuery
import com.lantenix.service.graphql.GetDeviceBrandsByNamesQuery
import com.lantenix.service.graphql.GetDeviceBrandsQuery
import com.lantenix.service.graphql.GetDeviceModelsByBrandQuery
import com.lantenix.service.graphql.InsertOrUpdateDeviceModelCapacityMutation

// Suspend functions that load device models, brands, model colors and model capacities,
// create or update a device model capacity, and look up models by brand name or brands by name.
class DeviceClient(
    private val accessControlProvider: IAccessControlProvider,
    config: LanteNixConfig
) {

    suspend fun getAllDeviceModels(): List<DeviceModel> {
        val call = getGraphileClient().query(GetAllDeviceModelsQuery())
        // Throws NullPointerException when the response has no deviceModels connection, so an
        // absent result surfaces as an error rather than an empty list.
        return call.lanteNixExecute().lanteNixData()
            .deviceModels!!.nodes
            .map { node -> node.deviceModelFragment.toDeviceModel() }
    }

    suspend fun getAllDeviceBrands(): List<DeviceBrand> {
        // The double-bang on deviceBrands means a null connection throws here, the same as for
        // models, colors and capacities.
        val data = getGraphileClient().query(GetDeviceBrandsQuery()).lanteNixExecute().lanteNixData()
        return data.deviceBrands!!.nodes.map { node -> node.deviceBrandFragment.toDeviceBrand() }
    }

    suspend fun getAllDeviceModelColors(): List<DeviceModelColor> {
        val data = getGraphileClient().query(GetAllDeviceModelColorsQuery()).lanteNixExecute().lanteNixData()
        return data
            .deviceModelColors!!.nodes
            .map { node -> node.deviceModelColorFragment.toDeviceModelColor() }
    }

    suspend fun getAllDeviceModelCapacities(): List<DeviceModelCapacity> {
        val data = getGraphileClient().query(GetAllDeviceModelCapacitiesQuery()).lanteNixExecute().lanteNixData()
        return data.deviceModelCapacities!!.nodes.map { it.deviceModelCapacityFragment.toDeviceModelCapacity() }
    }

    /**
     * The mutation's integer result is returned as is and throws if either it or its wrapper is
     * null.
     */
    suspend fun createOrUpdateDeviceModelCapacity(modelId: Int, capacity: Int): Int {
        val data = getGraphileClient().mutation(InsertOrUpdateDeviceModelCapacityMutation(modelId, capacity)).lanteNixExecute().lanteNixData()
        return data.insertOrUpdateDeviceModelCapacities!!.integer!!
    }

    /**
     * Unlike the load-all functions, a missing deviceBrands connection yields an empty list.
     * Models of every brand node returned are flattened into one list in node order, so several
     * matching brands merge their models.
     */
    suspend fun getDeviceModelsByBrandName(brandName: String): List<DeviceModel> {
        return getGraphileClient()
            .query(GetDeviceModelsByBrandQuery(brandName))
            .lanteNixExecute().lanteNixData()
            .deviceBrands?.nodes?.flatMap { node ->
                node.deviceModelsByBrandId.nodes.map { it.deviceModelFragment.toDeviceModel() }
            } ?: emptyList()
    }

    /**
     * An empty names list is passed through to the query unchanged, and a null deviceBrands
     * connection gives an empty list instead of throwing.
     */
    suspend fun getDeviceBrandsByName(names: List<String>): List<DeviceBrand> {
        return getGraphileClient().query(GetDeviceBrandsByNamesQuery(names))
            .lanteNixExecute().lanteNixData()
            .deviceBrands?.nodes?.map { node -> node.deviceBrandFragment.toDeviceBrand() }.orEmpty()
    }


}
