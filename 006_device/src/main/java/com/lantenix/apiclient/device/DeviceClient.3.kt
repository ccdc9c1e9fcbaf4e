package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.CreateDeviceIssueMutation
import com.lantenix.service.graphql.CreateOrganizationDeviceBrandMutation
import com.lantenix.service.graphql.CreateOrganizationDeviceIssueMutation
import com.lantenix.service.graphql.CreateOrganizationDeviceModelMutation
import com.lantenix.service.graphql.CreateOrganizationDeviceTypeMutation
import com.lantenix.service.graphql.GetBrandByNameQuery
import com.lantenix.service.graphql.GetDeviceModelCapacitiesQuery
import com.lantenix.service.graphql.GetDeviceModelsByNamesQuery
import com.lantenix.service.graphql.GetOrganizationDeviceBrandsByDeviceTypeQuery
import com.lantenix.service.graphql.GetOrganizationDeviceBrandsQuery

class DeviceClient {

    suspend fun getDeviceModelsByName(names: List<String>): List<com.lantenix.client.model.device.DeviceModel> {
        val response = getGraphileClient().query(GetDeviceModelsByNamesQuery(names)).lanteNixExecute()
        // A missing deviceModels field yields an empty list rather than an error, so an empty
        // result does not show whether any name matched.
        return response.lanteNixData().deviceModels?.nodes?.map {
            it.deviceModelFragment.toDeviceModel()
        } ?: listOf()
    }

    suspend fun getDeviceBrandByName(name: String): com.lantenix.client.model.device.DeviceBrand? {
        val response = getGraphileClient().query(GetBrandByNameQuery(name)).lanteNixExecute()
        // Only the first matching brand is returned; further matches are ignored, and null means
        // no match or no brands field in the response.
        return response.lanteNixData().deviceBrands?.nodes?.firstOrNull()?.deviceBrandFragment?.toDeviceBrand()
    }

    suspend fun getDeviceModelCapacities(modelId: Int): List<com.lantenix.client.model.device.DeviceModelCapacity> {
        val response = getGraphileClient().query(GetDeviceModelCapacitiesQuery(modelId)).lanteNixExecute()
        return response.lanteNixData().deviceModelCapacities?.nodes?.map {
            it.deviceModelCapacityFragment.toDeviceModelCapacity()
        } ?: listOf()
    }

    suspend fun createOrganizationDeviceType(organizationId: Int, deviceType: com.lantenix.client.model.device.DeviceTypes) {
        // The enum constant's name is sent as the type string, so renaming a DeviceTypes constant
        // changes what the server receives.
        getGraphileClient().mutation(CreateOrganizationDeviceTypeMutation(organizationId, deviceType.name)).lanteNixExecute()
    }

    suspend fun createOrganizationDeviceBrand(organizationId: Int, deviceBrandId: Int) {
        getGraphileClient().mutation(CreateOrganizationDeviceBrandMutation(organizationId, deviceBrandId)).lanteNixExecute()
    }

    suspend fun createOrganizationDeviceModel(organizationId: Int, deviceModelId: Int) {
        getGraphileClient().mutation(CreateOrganizationDeviceModelMutation(organizationId, deviceModelId)).lanteNixExecute()
    }

    suspend fun createOrganizationDeviceIssue(organizationId: Int, deviceIssueId: Int) {
        getGraphileClient().mutation(CreateOrganizationDeviceIssueMutation(organizationId, deviceIssueId)).lanteNixExecute()
    }

    suspend fun createDeviceIssue(
        name: String,
        deviceType: com.lantenix.client.model.device.DeviceTypes
    ) {
        // The issue is created with no organization link; createOrganizationDeviceIssue attaches
        // it separately by id.
        getGraphileClient().mutation(
            CreateDeviceIssueMutation(
                name,
                deviceType.name
            )
        )
            .lanteNixExecute()
    }

    suspend fun getOrganizationAllDeviceBrands(organizationId: Int): List<com.lantenix.client.model.device.DeviceBrand> {
        val response = getGraphileClient().query(GetOrganizationDeviceBrandsQuery(organizationId)).lanteNixExecute()
        // The !! throws a NullPointerException when the response carries no
        // organizationRelationshipDeviceBrands, unlike the other queries here, which fall back to
        // an empty list.
        val organizationDeviceBrand = response.lanteNixData().organizationRelationshipDeviceBrands!!
        // Relationship rows whose brand is null are dropped, so the result can be shorter than the
        // node list.
        return organizationDeviceBrand.nodes.mapNotNull { it.brand }.map { com.lantenix.client.model.device.DeviceBrand(it.id, it.name) }
    }

    suspend fun getOrganizationDeviceBrandsByDeviceType(
        organizationId: Int,
        deviceType: String
    ): List<com.lantenix.client.model.device.DeviceBrand> {
        val response = getGraphileClient().query(
            GetOrganizationDeviceBrandsByDeviceTypeQuery(
                organizationId,
                deviceType
            )
        ).lanteNixExecute()
        // Here deviceType is passed through as a raw string rather than a DeviceTypes name, so
        // callers must supply the exact value the server expects.
        return response.lanteNixData().getOrganizationDeviceBrands?.nodes?.map {
            it.deviceBrandFragment.toDeviceBrand()
        } ?: listOf()
    }
}
