/*
 * Reads and writes trade-in data through GraphQL: each method builds one generated query or
 * mutation, sends it with getGraphileClient, runs lanteNixExecute, then reads the payload with
 * lanteNixData. List results come back as connection nodes, and each node's fragment is converted
 * to a client model type. The class holds no state, so its methods can be called in any order and
 * each call makes its own round trip.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.tradeins.TradeInContractCheck
import com.lantenix.client.model.tradeins.TradeInPricing
import com.lantenix.client.model.tradeins.TradeInSettingsContractCheck
import com.lantenix.service.graphql.CreateTradeinContractCheckMutation
import com.lantenix.service.graphql.GetPartnerPricingQuery
import com.lantenix.service.graphql.GetTradeinContractCheckByTradeinQuery
import com.lantenix.service.graphql.GetTradeinSettingsContractChecksQuery

class TradeInClient {

    /**
     * Retrieves a list partner tradein settings contract checks
     * @param organizationId partner organization id
     * @param countryCode country of the settings
     * @return A list of partner tradein settings contract checks
     */
    suspend fun getTradeinSettingsContractChecks(organizationId: Int, countryCode: String): List<TradeInSettingsContractCheck> {
        val result = getGraphileClient()
            .query(GetTradeinSettingsContractChecksQuery(organizationId, countryCode))
            .lanteNixExecute()
        // When the connection or its nodes are null, the result is an empty list, so callers
        // cannot tell an absent field from a partner with no checks.
        return result.lanteNixData().tradeinSettingsContractChecks?.nodes
            ?.map { it.tradeinSettingsContractCheckFragment.toTradeInSettingsContractCheck() }
            ?: emptyList()
    }

    /**
     * The created check is read from the mutation payload but not returned, so callers must call
     * getTradeinContractChecks to see the new entry.
     */
    suspend fun createTradeinContractCheck(tradeinId: Int, description: String, checked: Boolean) {
        getGraphileClient()
            .mutation(CreateTradeinContractCheckMutation(tradeinId, description, checked))
            .lanteNixExecute()
            .lanteNixData()
            .createTradeinContractCheck
            ?.tradeinContractCheck
    }

    /**
     * Gets all tradein contract checks for a given tradein.
     */
    suspend fun getTradeinContractChecks(tradeinId: Int): List<TradeInContractCheck> {
        val result = getGraphileClient()
            .query(GetTradeinContractCheckByTradeinQuery(tradeinId))
            .lanteNixExecute()
        return result.lanteNixData().tradeinContractChecks?.nodes
            ?.map { it.tradeinContractCheckFragment.toTradeInContractCheck() }
            ?: emptyList()
    }

    /**
     * Gets pricing of device model capacities for an organization
     */
    suspend fun getPartnerPricing(organizationId: Int, countryCode: String): List<TradeInPricing> {
        val result = getGraphileClient()
            .query(GetPartnerPricingQuery(organizationId, countryCode))
            .lanteNixExecute()
        // A pricing node stands for one device model capacity, so one model can appear in several
        // entries.
        return result.lanteNixData().tradeinPricings?.nodes
            ?.map { it.tradeInPricingFragment.toTradeInPricing() } ?: emptyList()
    }

    /**
     * Same as getPartnerPricing but returns a list of Device Model IDs that are
     * available for trade in instead of pricing
     */
    suspend fun getTradeinPricingDeviceModelIds(organizationId: Int, countryCode: String): List<Int> {
        val result = getGraphileClient()
            .query(GetPartnerPricingQuery(organizationId, countryCode))
            .lanteNixExecute()
        // mapNotNull drops nodes with no capacity or model, and ids are not deduplicated: three
        // nodes, one without a capacity and two sharing a model, give two equal ids.
        return result.lanteNixData().tradeinPricings?.nodes
            ?.mapNotNull { it.tradeInPricingFragment.deviceModelCapacity?.model?.id }
            ?: emptyList()
    }

}
