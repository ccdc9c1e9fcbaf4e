package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceDataBookingManager
import com.lantenix.client.model.device.DeviceIssue
import com.lantenix.client.model.device.DeviceIssuePricing
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.service.graphql.CreateStoreDeviceIssuePriceByModelMutation
import com.lantenix.service.graphql.GetOrganizationDeviceIssuesByDeviceTypeQuery
import com.lantenix.service.graphql.GetOrganizationDeviceModelsByDeviceTypeAndBrandQuery
import com.lantenix.service.graphql.GetOrganizationStoreDeviceIssuePriceByModelQuery
import com.lantenix.service.graphql.GetOrganizationStoreDevicesDataQuery
import com.lantenix.service.graphql.type.CreateStoreRelationshipDeviceRepairPriceInput
import com.lantenix.service.graphql.type.StoreRelationshipDeviceRepairPriceInput
import com.apollographql.apollo.api.Optional

/**
 * Each call builds its query and runs it through getGraphileClient() and lanteNixExecute(), then
 * reads the payload with lanteNixData().
 */
class DeviceClient {
    suspend fun getOrganizationDeviceModelsByDeviceTypeAndDeviceBrands(
        organizationId: Int,
        deviceType: String,
        deviceBrand: Int
    ): List<DeviceModel> {
        val q = GetOrganizationDeviceModelsByDeviceTypeAndBrandQuery(
            organizationId = organizationId,
            deviceType = deviceType,
            deviceBrand = deviceBrand
        )

        val response = getGraphileClient().query(q).lanteNixExecute()
        val nodes = response.lanteNixData().getOrganizationDeviceModels?.nodes
        // A missing connection or absent nodes list yields an empty list, so callers cannot tell
        // "no models" apart from a null result.
        return nodes?.map {
            it.deviceModelFragment.toDeviceModel()
        } ?: listOf()
    }

    suspend fun getOrganizationDeviceIssuesByDeviceType(
        organizationId: Int,
        deviceType: String
    ): List<DeviceIssue> {
        val q = GetOrganizationDeviceIssuesByDeviceTypeQuery(
            organizationId = organizationId,
            deviceType = deviceType
        )

        val response = getGraphileClient().query(q).lanteNixExecute()
        // As with models, a null connection or node list collapses to an empty list.
        val nodes = response.lanteNixData().getOrganizationIssuesByDeviceType?.nodes

        return nodes?.map {
            it.deviceIssueFragment.toUsableModel()
        } ?: listOf()
    }

    suspend fun getOrganizationStoreDeviceData(storeId: Int): List<DeviceDataBookingManager> {
        val q = GetOrganizationStoreDevicesDataQuery(storeId = storeId)
        val response = getGraphileClient().query(q).lanteNixExecute()
        // Each node is mapped through its fragment, and a null result becomes an empty list.
        val nodes = response.lanteNixData().getStoreDeviceData?.nodes
        return nodes?.map {
            it.organizationStoreDevicesDataFragment.toUsableModel()
        } ?: listOf()
    }

    suspend fun getStoreDeviceIssuePrice(
        modelId: Int,
        issueId: Int,
        storeId: Int
    ): DeviceIssuePricing? {
        val query = GetOrganizationStoreDeviceIssuePriceByModelQuery(
            storeId = storeId,
            deviceModelId = modelId,
            deviceIssueId = issueId
        )

        val response = getGraphileClient().query(query).lanteNixExecute()
        // Returns null when the store has no price row for this model and issue pair, or when the
        // fragment is absent.
        return response.lanteNixData().storeRelationshipDeviceRepairPrice?.organizationStoreDeviceIssuePriceByModelFragment?.toUsableModel()
    }

    suspend fun createStoreDeviceIssuePrice(
        modelId: Int,
        issueId: Int,
        storeId: Int,
        price: Double?,
        ignorePrice: Boolean
    ): DeviceIssuePricing? {
        // Optional.present sends both fields even when price is null, so a null price is written
        // as an explicit null rather than left out of the input.
        val mutation = CreateStoreDeviceIssuePriceByModelMutation(
            input = CreateStoreRelationshipDeviceRepairPriceInput(
                storeRelationshipDeviceRepairPrice = StoreRelationshipDeviceRepairPriceInput(
                    storeId = storeId,
                    deviceIssueId = issueId,
                    deviceModelId = modelId,
                    storePrice = Optional.present(price),
                    ignorePrice = Optional.present(ignorePrice)
                )
            )
        )

        val response = getGraphileClient().mutation(mutation).lanteNixExecute()

        // Returns null if the mutation response lacks the created record at any level of the
        // nested path.
        return response.lanteNixData().createStoreRelationshipDeviceRepairPrice?.storeRelationshipDeviceRepairPrice?.organizationStoreDeviceIssuePriceByModelFragment?.toUsableModel()
    }
}
