package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.device.OrganizationDeviceIssuePriceModel
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.service.graphql.GetOrganizationDeviceBrandsByIssuePricesQuery
import com.lantenix.service.graphql.GetOrganizationDeviceIssuePricesQuery
import com.lantenix.service.graphql.GetOrganizationDeviceModelsByIssuePricesQuery
import com.lantenix.service.graphql.GetOrganizationDeviceTypesByIssuePricesQuery

class DeviceClient {

    /**
     * Each call runs one query with the given filters and maps its nodes in order; when the result
     * has no nodes, an empty list comes back.
     */
    suspend fun getOrganizationDeviceTypesByIssuePrices(organizationId: Int): List<String> {
        val apolloResponse = getGraphileClient().query(
            GetOrganizationDeviceTypesByIssuePricesQuery(
                organizationId = organizationId
            )
        ).lanteNixExecute()


        // A missing result yields an empty list rather than an error; null entries become empty
        // strings, so callers get one String per node and no nulls.
        val list = apolloResponse.lanteNixData().getOrganizationDeviceTypesByIssuePrices?.nodes ?: emptyList()
        return list.map {
            it ?: ""
        }
    }

    suspend fun getOrganizationDeviceBrandsByIssuePrices(organizationId: Int, deviceType: DeviceTypes):
            List<OrganizationDeviceIssuePriceModel> {
        val apolloResponse = getGraphileClient().query(
            GetOrganizationDeviceBrandsByIssuePricesQuery(
                organizationId = organizationId,
                deviceType = deviceType.name
            )
        ).lanteNixExecute()

        val list = apolloResponse.lanteNixData().getOrganizationDeviceBrandsByIssuePrices?.nodes ?: emptyList()
        // Each node is converted through toUsableModel, so all three model-returning calls yield
        // the same OrganizationDeviceIssuePriceModel type.
        return list.map { toUsableModel(it.organizationDeviceBrandByIssuePrice) }
    }

    suspend fun getOrganizationDeviceModelsByIssuePrices(
        organizationId: Int,
        deviceType: DeviceTypes,
        brandId: Int): List<OrganizationDeviceIssuePriceModel> {

        val apolloResponse = getGraphileClient().query(
            GetOrganizationDeviceModelsByIssuePricesQuery(
                organizationId = organizationId,
                deviceType = deviceType.name,
                brandId = brandId
            )
        ).lanteNixExecute()

        val list = apolloResponse.lanteNixData().getOrganizationDeviceModelsByIssuePrices?.nodes ?: emptyList()
        return list.map { toUsableModel(it.organizationDeviceModelByIssuePrice) }
    }

    suspend fun getOrganizationDeviceIssuesPrices(
        organizationId: Int,
        deviceType: DeviceTypes,
        brandId: Int,
        modelName: String): List<OrganizationDeviceIssuePriceModel> {

        // Unlike the brand and model queries, which pass deviceType.name, this query takes
        // deviceType.toGraphQl(), so the two forms must not be swapped.
        val apolloResponse = getGraphileClient().query(
            GetOrganizationDeviceIssuePricesQuery(
                organizationId = organizationId,
                deviceType = deviceType.toGraphQl(),
                brandId = brandId,
                modelName = modelName
            )
        ).lanteNixExecute()

        // This result field differs in naming from the other three queries; renaming it in the
        // query changes this path.
        val list = apolloResponse.lanteNixData().organizationRelationshipDeviceBrandModelIssuesPrices?.nodes ?: emptyList()
        return list.map { toUsableModel(it.organizationRelationShipDeviceBrandModelIssuePrice) }
    }
}
