/*
 * Fetches trade-in pricings for device models through GraphQL queries and turns each returned
 * pricing fragment into the client-side TradeInPricing model. Both methods take the same path:
 * build a query, run it on the client from getGraphileClient, unwrap it with lanteNixExecute and
 * lanteNixData, then walk device models to their capacities and on to their pricings. Grade and
 * carrier mode are converted between GraphQL and client enums on the way in and out. Pricings with
 * a null price are dropped, and the nested deviceModelCapacity and its model are force-unwrapped,
 * so a response missing either throws.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceCarrierModes
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.client.model.device.toClientSide
import com.lantenix.client.model.tradein.TradeinGradingTypes
import com.lantenix.client.model.tradein.toClientSide
import com.lantenix.client.model.tradein.toGraphQl
import com.lantenix.client.model.tradeins.TradeInPricing
import com.lantenix.service.graphql.GetTradeInPricingByOrganizationOrDefaultQuery
import com.lantenix.service.graphql.GetTradeInPricingsByOrganizationOrDefaultQuery

/**
 * Holds no state, so each call builds and runs its own query and calls can come in any order.
 */
class TradeInClient {

    /**
     * Gets the pricings by organization id for the first device model matching the given
     * grade, name, country, capacity and carrier mode. Pricings without a price are skipped.
     */
    suspend fun getPricingByDeviceAndOrganization(
        grade: TradeinGradingTypes,
        organizationId: Int,
        name: String,
        country: String,
        capacity: Int,
        carrierMode: DeviceCarrierModes
    ): List<TradeInPricing>? {

        // Only the first model node is used. If no model matches, firstOrNull gives null and the
        // method returns null rather than an empty list. Pricings of all that model's capacities
        // are flattened into one list.
        val result = getGraphileClient().query(
            GetTradeInPricingByOrganizationOrDefaultQuery(
                grade.toGraphQl(),
                organizationId,
                name,
                country,
                capacity,
                carrierMode = carrierMode.toGraphQl()
            )
        )
            .lanteNixExecute()
            .lanteNixData()
            .deviceModels!!
            .nodes
            .firstOrNull()
            ?.deviceModelCapacitiesByModelId
            ?.nodes?.flatMap { deviceModelCapacitiesNode ->
                deviceModelCapacitiesNode.tradeinPricings.nodes.mapNotNull { tradeInPricingsNode ->
                    tradeInPricingsNode.tradeInPricingFragment.run {
                        // The elvis return drops a pricing without a price from mapNotNull, so
                        // prices 100, null and 80 give two entries. Capacity, device name, model
                        // id and capacity id are read from the fragment's own deviceModelCapacity,
                        // not from the outer capacity node.
                        TradeInPricing(
                            id,
                            tradeInPricingsNode.tradeInPricingFragment.grade.toClientSide(),
                            price ?: return@mapNotNull null,
                            backDamageDeduction,
                            financeSmallCarrierDeduction,
                            tradeInPricingsNode.tradeInPricingFragment.organizationId,
                            tradeInPricingsNode.tradeInPricingFragment.country,
                            deviceModelCapacity!!.capacity,
                            deviceName = deviceModelCapacity!!.model!!.name,
                            deviceModelCapacity!!.model!!.id,
                            tradeInPricingsNode.tradeInPricingFragment.carrierMode.toClientSide(),
                            notWorking,
                            publicPrice,
                            deviceModelCapacityId = deviceModelCapacity!!.id,
                            oemSPenDeduction
                        )
                    }
                }
            }

        // This is null when no model matched, and an empty list when the matched model has no
        // priced pricings.
        return result
    }

    /**
     * Gets all pricings by organization id for a group of device models names (ie iPhone 16)
     *
     * @param organizationId id of the requesting organization
     * @param names list of device models names you want to fetch pricing for
     * @param country the country of the pricing
     */
    suspend fun getPricingsByDeviceAndOrganization(
        organizationId: Int,
        names : List<String>,
        country: String
    ): Map<String, List<TradeInPricing>> {

        // The query takes organizationId, country and names in that order, which differs from this
        // method's parameter order.
        val result = getGraphileClient().query(
            GetTradeInPricingsByOrganizationOrDefaultQuery( organizationId, country, names)
        )
            .lanteNixExecute()
            .lanteNixData()
            .deviceModels!!
            .nodes
            .associate { deviceModel ->
                val modelName = deviceModel.name
                // Pricings from every capacity of one model are flattened into the single list
                // stored under that model's name.
                val tradeInPricings = deviceModel.deviceModelCapacitiesByModelId.nodes.flatMap { capacity ->
                    capacity.tradeinPricings.nodes.mapNotNull { pricing ->
                        pricing.tradeInPricingFragment.run {
                            // Built the same way as in the single-model method, and a null price
                            // again skips the entry.
                            TradeInPricing(
                                id,
                                grade.toClientSide(),
                                price ?: return@mapNotNull null,
                                backDamageDeduction,
                                financeSmallCarrierDeduction,
                                pricing.tradeInPricingFragment.organizationId,
                                pricing.tradeInPricingFragment.country,
                                deviceModelCapacity!!.capacity,
                                deviceName = deviceModelCapacity!!.model!!.name,
                                deviceModelCapacity!!.model!!.id,
                                pricing.tradeInPricingFragment.carrierMode.toClientSide(),
                                notWorking,
                                publicPrice,
                                deviceModelCapacityId = deviceModelCapacity!!.id,
                                oemSPenDeduction
                            )
                        }
                    }
                }
                // associate keeps the last pair for a repeated key, so two model nodes with the
                // same name leave only the later one's pricings.
                modelName to tradeInPricings
            }

        // Names with no matching model get no key, while a matched model without priced pricings
        // maps to an empty list.
        return result
    }
}
