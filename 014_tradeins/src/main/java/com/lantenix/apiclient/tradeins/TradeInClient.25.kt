/*
 * Sends GraphQL queries and mutations about trade-ins and returns the results as client model
 * objects. Each method builds a generated operation from its arguments, passes it to
 * getGraphileClient, and runs it with lanteNixExecute. The read methods then unwrap the payload
 * with lanteNixData and convert each node's fragment into a model. A missing connection or node
 * list becomes an empty list, or null for the create call. The class holds no state, so the
 * methods are independent and can be called in any order.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.apiclient.device.toDeviceModelCapacity
import com.lantenix.client.model.device.DeviceModelCapacity
import com.lantenix.client.model.tradein.TradeinTabletManualTestTypes
import com.lantenix.client.model.tradein.toGraphQl
import com.lantenix.client.model.tradeins.TradeInContractCheck
import com.lantenix.client.model.tradeins.TradeInPricing
import com.lantenix.client.model.tradeins.TradeinManagerReport
import com.lantenix.client.model.tradeins.TradeinTabletManualTest
import com.lantenix.service.graphql.CreateTradeinTabletManualTestMutation
import com.lantenix.service.graphql.DeleteTradeInsPricingByCapacitiesMutation
import com.lantenix.service.graphql.GetAllTradeInPricingByBatchQuery
import com.lantenix.service.graphql.GetContractChecksByOrganizationQuery
import com.lantenix.service.graphql.GetDeviceModelCapacitiesWithPricingQuery
import com.lantenix.service.graphql.GetTradeinsReportQuery
import com.lantenix.service.graphql.UpdateTradeInVendorAddressMutation
import kotlinx.datetime.Instant

/**
 * Suspend calls that fetch and create trade-in reports, contract checks,
 * manual tests, vendor addresses, device model capacities and pricing.
 */
class TradeInClient {

    /**
     * Nodes whose fragment converts to null are dropped by mapNotNull, so the list can be shorter
     * than the report's node count.
     */
    suspend fun getTradeinsReport(since: Instant, until: Instant, organizationId: Int): List<TradeinManagerReport> {
        return getGraphileClient()
            .query(GetTradeinsReportQuery(since = since, until = until, organizationId = organizationId))
            .lanteNixExecute()
            .lanteNixData()
            .getTradeinReport
            ?.nodes
            ?.mapNotNull { node -> node.tradeinReportFragment.toTradeinReport() }
            ?: emptyList()
    }

    /**
     * Every node is converted with map, so no contract check is filtered out here. Only a missing
     * connection gives an empty list.
     */
    suspend fun getContractChecksByOrganization(organizationId: Int): List<TradeInContractCheck> {
        return getGraphileClient()
            .query(GetContractChecksByOrganizationQuery(organizationId = organizationId))
            .lanteNixExecute()
            .lanteNixData()
            .getContractChecks
            ?.nodes
            ?.map { node -> node.tradeinContractCheckFragment.toTradeInContractCheck() }
            ?: emptyList()
    }

    /**
     * The type is converted with toGraphQl before it is sent.
     */
    suspend fun createTradeinTabletManualTest(
        storeId: Int,
        type: TradeinTabletManualTestTypes,
        tradeinId: Int,
        description: String,
        reduction: Int,
    ): TradeinTabletManualTest? {
        // The arguments are passed by position, so their order must match the mutation's
        // constructor. Any null link in the payload chain makes the result null.
        return this.getGraphileClient()
            .mutation(CreateTradeinTabletManualTestMutation(storeId, type.toGraphQl(), tradeinId, description, reduction))
            .lanteNixExecute()
            .lanteNixData()
            .createTradeinTabletManualTest
            ?.tradeinTabletManualTest
            ?.tradeinTabletManualTestFragment
            ?.toTradeinTabletManualTest()
    }

    /**
     * The vendor address may be null and is passed on unchanged. The response data is never read.
     */
    suspend fun updateTradeInVendorAddress(tradeinId: Int, vendorAddress: String?) {
        this.getGraphileClient()
            .mutation(
                UpdateTradeInVendorAddressMutation(tradeinId, vendorAddress)
            )
            .lanteNixExecute()
    }

    /**
     * A node is skipped when its fragment is null or when its conversion gives null. orEmpty turns
     * a missing list into an empty one.
     */
    suspend fun getDeviceModelCapacitiesWithPricing(modelId: Int, organizationId: Int): List<DeviceModelCapacity> {
        return this.getGraphileClient()
            .query(GetDeviceModelCapacitiesWithPricingQuery(modelId, organizationId))
            .lanteNixExecute()
            .lanteNixData()
            .deviceModelCapacitiesWithPricing
            ?.nodes
            ?.mapNotNull { it.deviceModelCapacityFragment?.toDeviceModelCapacity() }
            .orEmpty()
    }

    /**
     * The capacity ids go to the mutation in one call together with the organization and country
     * code. The result is discarded.
     */
    suspend fun deletePricingByCapacities(organizationId: Int, countryCode: String, modelCapacitiesId: List<Int>) {
        this.getGraphileClient()
            .mutation(
                DeleteTradeInsPricingByCapacitiesMutation(organizationId, countryCode, modelCapacitiesId)
            )
            .lanteNixExecute()
    }

    /**
     * Fetches one page: offset and limit go straight into the query. An empty result can mean
     * either an empty page or a missing connection.
     */
    suspend fun getAllPricing(offset: Int, limit: Int): List<TradeInPricing> {
        return getGraphileClient()
            .query(GetAllTradeInPricingByBatchQuery(offset, limit))
            .lanteNixExecute()
            .lanteNixData()
            .tradeinPricings
            ?.nodes
            ?.map { it.tradeInPricingFragment.toTradeInPricing() }
            .orEmpty()
    }
}
