package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceModelCapacity
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.device.OrganizationDeviceIssuePriceModel
import com.lantenix.client.model.device.OrganizationDeviceModel
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.service.graphql.GetAllDeviceCapacitiesByBatchQuery
import com.lantenix.service.graphql.GetBatchOrganizationDeviceModelsByModelIdsQuery
import com.lantenix.service.graphql.GetDeviceModelsByTypeQuery
import com.lantenix.service.graphql.GetOrganizationRelationShipDeviceBrandModelIssuesPricesByOrganizationIdQuery
import com.lantenix.service.graphql.InsertOrUpdateOrganizationRelationshipIssuesPricesMutation
import com.apollographql.apollo.ApolloCall

class DeviceClient {
    suspend fun getAllDeviceModels(deviceType: DeviceTypes): List<DeviceModel> {
        val query =
            graphileClient.query(GetDeviceModelsByTypeQuery(deviceModelTypeEnum = deviceType.toGraphQl()))

        val snapshot = query.lanteNixExecute()

        // The `?.` chain turns a missing `deviceModels` or `nodes` into an empty result.
        val list =
            snapshot.lanteNixData().deviceModels?.nodes?.map { it.deviceModelFragment.toDeviceModel() }
        return list ?: emptyList()
    }

    /**
     * Returns one page of `limit` rows starting at `offset`; callers advance `offset` themselves
     * until a page comes back empty.
     */
    suspend fun getOrganizationDeviceModelsByModelIds(
        offset: Int,
        limit: Int,
        modelIds: List<Int>,
    ): List<OrganizationDeviceModel> {
        val query: ApolloCall<GetBatchOrganizationDeviceModelsByModelIdsQuery.Data> =
            graphileClient.query(
                GetBatchOrganizationDeviceModelsByModelIdsQuery(
                    offset = offset,
                    limit = limit,
                    modelIds = modelIds
                )
            )

        val snapshot = query.lanteNixExecute()

        // Both a null `organizationRelationshipDeviceModels` and null `nodes` collapse to an empty
        // list, so callers cannot tell "no rows" apart from "no data".
        val list =
            snapshot.lanteNixData().organizationRelationshipDeviceModels?.nodes?.map {
                it.organizationRelationshipDeviceModelFragment.toOrganizationDeviceModel()
            }

        return list ?: emptyList()
    }

    /**
     * Same paging contract as the model lookup: an empty list ends the batch loop.
     */
    suspend fun getAllCapacities(
        offset: Int, limit: Int
    ): List<DeviceModelCapacity> {
        val snapshot =
            graphileClient.query(GetAllDeviceCapacitiesByBatchQuery(offset = offset, limit = limit))
                .lanteNixExecute()

        val list =
            snapshot.lanteNixData().deviceModelCapacities?.nodes?.map { it.deviceModelCapacityFragment.toDeviceModelCapacity() }
                ?: emptyList()

        return list
    }

    suspend fun insertOrUpdateOrganizationRelationshipDeviceIssuePrice(
        organizationId: Int,
        deviceType: DeviceTypes,
        brandId: Int,
        modelName: String,
        issue: String,
        price: Double,
        active: Boolean,
    ): Boolean {
        val call = graphileClient.mutation(
            InsertOrUpdateOrganizationRelationshipIssuesPricesMutation(
                organizationId, deviceType.name, brandId, modelName, issue, price, active
            )
        )

        val response = call.lanteNixExecute()

        // The `!!` throws a NullPointerException when the mutation's top-level field comes back
        // null, so a missing payload fails loudly instead of reading as `false`.
        val result =
            response.lanteNixData().insertOrUpdateOrganizationRelationshipIssuesPrices!!.insertOrUpdateOrganizationRelationshipIssuesPricesPayload.organizationRelationshipDeviceBrandModelIssuesPrices

        // A null or empty list of written price rows counts as failure; any returned row counts as
        // success.
        return !result.isNullOrEmpty()
    }

    suspend fun getOrganizationRelationshipDeviceIssuePricesByOrganizationId(organizationId: Int): List<OrganizationDeviceIssuePriceModel> {
        val query =
            graphileClient.query(
                GetOrganizationRelationShipDeviceBrandModelIssuesPricesByOrganizationIdQuery(
                    organizationId = organizationId
                )
            )

        val response = query.lanteNixExecute()

        // A null connection or null `nodes` yields an empty list rather than an error.
        return response.lanteNixData().organizationRelationshipDeviceBrandModelIssuesPrices?.nodes?.map { it.organizationRelationShipDeviceBrandModelIssuePrice.toUsableModel() }
            ?: emptyList()
    }
}
