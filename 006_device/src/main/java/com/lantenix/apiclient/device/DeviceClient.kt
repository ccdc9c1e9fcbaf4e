package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceBrand
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.service.graphql.CreateDeviceModelMutation
import com.lantenix.service.graphql.GetDeviceBrandQuery
import com.lantenix.service.graphql.GetDeviceModelByNameQuery
import com.lantenix.service.graphql.GetDeviceModelQuery
import com.lantenix.service.graphql.InsertOrUpdateDeviceBrandMutation
import com.lantenix.service.graphql.InsertOrUpdateDeviceModelColorsMutation
import com.lantenix.service.graphql.InsertOrUpdateDeviceModelMutation
import com.lantenix.service.graphql.ModelsLastIdQuery

// Creates or updates device brands, models and model colors and fetches devices by id or name
// through the Graphile API.
class DeviceClient(private val graphileApiClient: GraphileApiClient) {
    /**
     * Read through a getter on every call, so each request uses whatever graphileClient the
     * GraphileApiClient holds at that moment.
     */
    private val graphileClient get() = graphileApiClient.graphileClient

    /**
     * Returns the integer the upsert mutation reports; the `!!` throw a NullPointerException if
     * the payload or its integer is null.
     */
    suspend fun createOrUpdateDeviceBrand(id: Int, name: String): Int {
        return graphileClient
            .mutation(InsertOrUpdateDeviceBrandMutation(id, name))
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceBrand!!
            .integer!!
    }

    suspend fun createOrUpdateDeviceModel(id: Int, type: String, brandId: Int, name: String, sortOrder: Int): Int {
        return graphileClient
            .mutation(InsertOrUpdateDeviceModelMutation(id, type, brandId, name, sortOrder))
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceModel!!
            .integer!!
    }

    /**
     * Returns null when no brand has this id.
     */
    suspend fun getDeviceBrand(id: Int): DeviceBrand? {
        return graphileClient
            .query(GetDeviceBrandQuery(id))
            .lanteNixExecute()
            .lanteNixData()
            .deviceBrand
            ?.deviceBrandFragment
            ?.toDeviceBrand()
    }

    suspend fun getDeviceModel(id: Int): DeviceModel? {
        return graphileClient
            .query(GetDeviceModelQuery(id))
            .lanteNixExecute()
            .lanteNixData()
            .deviceModel
            ?.deviceModelFragment
            ?.toDeviceModel()
    }

    /**
     * When several models share the name, only the first returned node is used; no match gives
     * null.
     */
    suspend fun getDeviceModelByName(name: String): DeviceModel? {
        return graphileClient
            .query(GetDeviceModelByNameQuery(name))
            .lanteNixExecute()
            .lanteNixData()
            .deviceModels
            ?.nodes
            ?.firstOrNull()
            ?.deviceModelFragment
            ?.toDeviceModel()
    }

    suspend fun createDeviceModel(type: DeviceTypes, brandId: Int, name: String, sortOrder: Int): Int {
        // The `!!` on deviceModels and on firstOrNull() throw a NullPointerException when no model
        // exists yet, so this cannot create the first model.
        val lastId = graphileClient
            .query(ModelsLastIdQuery())
            .lanteNixExecute()
            .lanteNixData()
            .deviceModels!!
            .nodes
            .firstOrNull()!!
            .deviceModelFragment
            .id
        // New id is the id from ModelsLastIdQuery plus one, so a last id of 41 creates model 42.
        // Two concurrent calls can read the same last id and request the same new id.
        return graphileClient
            .mutation(CreateDeviceModelMutation(lastId + 1, name, brandId, sortOrder, type.toGraphQl()))
            .lanteNixExecute()
            .lanteNixData()
            .createDeviceModel!!
            .deviceModel!!
            .deviceModelFragment
            .id
    }

    suspend fun createOrUpdateDeviceModelColors(modelId: Int, name: String, sortOrder: Int): Int {
        // Arguments are passed as sortOrder, name, modelId, which is not the order of this
        // method's parameters.
        return graphileClient
            .mutation(InsertOrUpdateDeviceModelColorsMutation(sortOrder, name, modelId))
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceModelColors!!
            .integer!!
    }
}
