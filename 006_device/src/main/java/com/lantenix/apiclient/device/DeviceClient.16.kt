package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceModelCapacity
import com.lantenix.client.model.device.DeviceModelColor
import com.lantenix.client.model.device.OrganizationDeviceModel
import com.lantenix.service.graphql.DeleteDeviceModelCapacityMutation
import com.lantenix.service.graphql.GetDeviceColorsWithSpacesQuery
import com.lantenix.service.graphql.GetDeviceModelCapacitiesByModelIdsQuery
import com.lantenix.service.graphql.GetDeviceModelColorsByModelIdsQuery
import com.lantenix.service.graphql.GetDeviceModelsByIdQuery
import com.lantenix.service.graphql.GetDeviceModelsDuplicatedQuery
import com.lantenix.service.graphql.GetOrganizationDeviceModelsByModelIdsQuery

/**
 * Suspending queries that load device models, colours, capacities and organisation
 * links by id, and the mutation that deletes a device model capacity.
 */
class DeviceClient {

    /**
     * All ids go out in one query. The result keeps the order of the nodes as returned, not the
     * order of modelIds, and it may be shorter when an id has no matching model.
     */
    suspend fun getDeviceModelsById(
        modelIds: List<Int>,
    ): List<DeviceModel> = getGraphileClient().query(
        GetDeviceModelsByIdQuery(modelIds),
    ).lanteNixExecute().lanteNixData().deviceModels
        ?.nodes.orEmpty()
        .map {
            // A null connection or null node list becomes an empty list, so an unmatched request
            // yields no models instead of an error.
            toDeviceModel(it.deviceModelFragment)
        }

    suspend fun getDeviceColorsWithSpaces(): List<DeviceModelColor> = getGraphileClient().query(
        GetDeviceColorsWithSpacesQuery(),
    ).lanteNixExecute().lanteNixData().deviceColorsWithSpaces
        ?.nodes.orEmpty()
        .map {
            toDeviceModelColor(it.deviceModelColorFragment)
        }

    /**
     * Returns one DeviceModel per node the query yields. Nothing is grouped or removed on this
     * side.
     */
    suspend fun getDeviceModelsDuplicated(): List<DeviceModel> = getGraphileClient().query(
        GetDeviceModelsDuplicatedQuery(),
    ).lanteNixExecute().lanteNixData().getDeviceModelsDuplicated
        ?.nodes.orEmpty()
        .map {
            toDeviceModel(it.deviceModelFragment)
        }

    /**
     * Capacities for all given models arrive as one flat list. Callers must group them by model
     * themselves.
     */
    suspend fun getDeviceModelCapacitiesByModelIds(
        modelIds: List<Int>,
    ): List<DeviceModelCapacity> = getGraphileClient().query(
        GetDeviceModelCapacitiesByModelIdsQuery(modelIds),
    ).lanteNixExecute().lanteNixData().deviceModelCapacities
        ?.nodes.orEmpty()
        .map {
            toDeviceModelCapacity(it.deviceModelCapacityFragment)
        }

    suspend fun getOrganizationDeviceModelsByModelIds(
        modelIds: List<Int>,
    ): List<OrganizationDeviceModel> = getGraphileClient().query(
        GetOrganizationDeviceModelsByModelIdsQuery(modelIds),
    ).lanteNixExecute().lanteNixData().organizationRelationshipDeviceModels
        ?.nodes.orEmpty()
        .map {
            // Each relationship node becomes one OrganizationDeviceModel, so a model linked to
            // several organisations appears several times.
            toOrganizationDeviceModel(it.organizationRelationshipDeviceModelFragment)
        }

    suspend fun getDeviceModelColorsByModelIds(
        modelIds: List<Int>,
    ): List<DeviceModelColor> = getGraphileClient().query(
        GetDeviceModelColorsByModelIdsQuery(modelIds),
    ).lanteNixExecute().lanteNixData().deviceModelColors
        ?.nodes.orEmpty()
        .map {
            toDeviceModelColor(it.deviceModelColorFragment)
        }

    suspend fun deleteDeviceModelCapacity(
        deviceModelCapacityId: Int,
    ) {
        // Only the execute step runs here. The mutation's data is never read, so the caller gets
        // back nothing about the deleted capacity.
        getGraphileClient().mutation(
            DeleteDeviceModelCapacityMutation(deviceModelCapacityId),
        ).lanteNixExecute()
    }
}
