/*
 * Sends GraphQL queries through the client from getGraphileClient, runs each one with
 * lanteNixExecute and lanteNixData, and turns the typed response into plain results. The
 * contract-file check reduces its response to a Boolean. The two pricing searches map each
 * returned pricing fragment into a TradeInPricing. Both searches use the same
 * fragment-to-TradeInPricing mapping, written out twice, so a field change must be made in both
 * places. No state is kept between calls, so the methods can run in any order.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceCarrierModes
import com.lantenix.client.model.device.toClientSide
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.client.model.tradein.toClientSide
import com.lantenix.client.model.tradeins.TradeInPricing
import com.lantenix.service.graphql.TradeInSearchDefaultPricingQuery
import com.lantenix.service.graphql.TradeInSearchDefaultPricingsQuery
import com.lantenix.service.graphql.VerifyIfTradeinContractFileExistsQuery

/**
 * Suspending lookups that check whether a contract file exists and that fetch
 * default trade-in pricing.
 */
class TradeInClient {

    /**
     * Returns true when the query for this contract id and file name yields at least one file
     * node.
     */
    suspend fun verifyIfContractFileExist(
        contractId: String,
        fileName: String
    ): Boolean {
        // Because of the double-bang, a null tradeinContractFiles in the response throws a
        // NullPointerException instead of producing false.
        val result = getGraphileClient()
            .query(VerifyIfTradeinContractFileExistsQuery(contractId, fileName))
            .lanteNixExecute()
            .lanteNixData()
            .tradeinContractFiles!!

        // Only emptiness is checked, so two matching nodes give the same true as one.
        return result
            .nodes.isNotEmpty()
    }

    /**
     * Searches default pricing for one model, capacity, country and carrier mode, and sends the
     * model name as given, unlike the uppercased names in searchDefaultPricings.
     */
    suspend fun searchDefaultPricing(
        modelName: String,
        capacity: Int,
        countryCode: String,
        carrierMode: DeviceCarrierModes
    ): List<TradeInPricing> {
        // carrierMode is converted with toGraphQl before sending, and a null searchDefaultPricing
        // in the response returns an empty list at once.
        val client = getGraphileClient()
            .query(
                TradeInSearchDefaultPricingQuery(
                    modelName = modelName,
                    country = countryCode,
                    capacity = capacity,
                    carrierMode = carrierMode.toGraphQl()
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .searchDefaultPricing
            ?: return emptyList()

        // A null nodes list also yields an empty list, so callers never receive null.
        return client
            .nodes
            ?.map{
                // A missing price becomes 0.0, so a node whose price is null shows as price 0.0.
                // deviceModelCapacity and its model must be present, or the double-bang throws and
                // the whole call fails.
                TradeInPricing(
                    id = it.tradeInPricingFragment.id ,
                    grade = it.tradeInPricingFragment.grade.toClientSide(),
                    price = it.tradeInPricingFragment.price
                    ?: 0.0,
                    backDamageDeduction = it.tradeInPricingFragment.backDamageDeduction,
                    financeSmallCarrierDeduction = it.tradeInPricingFragment.financeSmallCarrierDeduction,
                    organizationId = it.tradeInPricingFragment.organizationId,
                    country = it.tradeInPricingFragment.country,
                    deviceModelCapacityCapacity = it.tradeInPricingFragment.deviceModelCapacity!!.capacity,
                    deviceModelCapacityModelName = it.tradeInPricingFragment.deviceModelCapacity!!.model!!.name,
                    deviceModelCapacityModelId = it.tradeInPricingFragment.deviceModelCapacity!!.model!!.id,
                    carrierMode = it.tradeInPricingFragment.carrierMode.toClientSide(),
                    notWorking = it.tradeInPricingFragment.notWorking,
                    publicPrice = it.tradeInPricingFragment.publicPrice,
                    deviceModelCapacityId = it.tradeInPricingFragment.deviceModelCapacity!!.id,
                    oemSPenDeduction = it.tradeInPricingFragment.oemSPenDeduction
                )
            }
            ?: emptyList()
    }

    /**
     * Looks up default pricing for several models in one country, with no capacity or carrier-mode
     * filter.
     */
    suspend fun searchDefaultPricings(modelNames: List<String>,
                                      countryCode: String): List<TradeInPricing> {
        // Names are uppercased before sending, so ["model x"] goes out as ["MODEL X"]. A null
        // searchDefaultPricings returns an empty list.
        val client = getGraphileClient()
            .query(
                TradeInSearchDefaultPricingsQuery(
                    modelNames.map(String::uppercase),
                    countryCode
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .searchDefaultPricings
            ?: return emptyList()

        // Null nodes also give an empty list, and each node is mapped field for field as in
        // searchDefaultPricing.
        return client
            .nodes
            ?.map{
                // The same rules hold here: a null price becomes 0.0, and a missing
                // deviceModelCapacity or model throws.
                TradeInPricing(
                    id = it.tradeInPricingFragment.id,
                    grade = it.tradeInPricingFragment.grade.toClientSide(),
                    price = it.tradeInPricingFragment.price
                        ?: 0.0,
                    backDamageDeduction = it.tradeInPricingFragment.backDamageDeduction,
                    financeSmallCarrierDeduction = it.tradeInPricingFragment.financeSmallCarrierDeduction,
                    organizationId = it.tradeInPricingFragment.organizationId,
                    country = it.tradeInPricingFragment.country,
                    deviceModelCapacityCapacity = it.tradeInPricingFragment.deviceModelCapacity!!.capacity,
                    deviceModelCapacityModelName = it.tradeInPricingFragment.deviceModelCapacity!!.model!!.name,
                    deviceModelCapacityModelId = it.tradeInPricingFragment.deviceModelCapacity!!.model!!.id,
                    carrierMode = it.tradeInPricingFragment.carrierMode.toClientSide(),
                    notWorking = it.tradeInPricingFragment.notWorking,
                    publicPrice = it.tradeInPricingFragment.publicPrice,
                    deviceModelCapacityId = it.tradeInPricingFragment.deviceModelCapacity!!.id,
                    oemSPenDeduction = it.tradeInPricingFragment.oemSPenDeduction)
            }
            ?: emptyList()
    }
}
