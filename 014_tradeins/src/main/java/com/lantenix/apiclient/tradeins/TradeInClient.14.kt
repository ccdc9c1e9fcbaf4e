/*
 * Trade-in data is read and changed here through GraphQL queries and mutations. Each one is built
 * on getGraphileClient(), run with lanteNixExecute(), and usually unwrapped with lanteNixData().
 * The reads collect stale and dead trade-in ids, and they also build price-check records from raw
 * trade-in nodes. The writes cancel or delete batches of ids, or set a trade-in's contract-seen
 * flag. getTradeInPricing adds organization prices ahead of caller-supplied defaults, then
 * subtracts deductions from the chosen price. The class holds no fields, so the methods can be
 * called in any order.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.core.OrganizationTypes
import com.lantenix.client.model.core.toClientSide
import com.lantenix.client.model.device.DeviceCarrierModes
import com.lantenix.client.model.tradein.TradeinGradingTypes
import com.lantenix.client.model.tradeins.PricingCheckTradeIn
import com.lantenix.client.model.tradeins.PricingData
import com.lantenix.client.model.tradeins.StaleTradeIns
import com.lantenix.client.model.tradeins.TradeInPricing
import com.lantenix.client.model.tradeins.TradeinPrice
import com.lantenix.service.graphql.CancelTradeInsMutation
import com.lantenix.service.graphql.DeleteTradeInsMutation
import com.lantenix.service.graphql.GetPriceCheckTradeInsQuery
import com.lantenix.service.graphql.GetStaleTradeInsQuery
import com.lantenix.service.graphql.UpdateTradeinContractSeenMutation
import kotlinx.datetime.Instant

class TradeInClient {

    suspend fun getStaleTradeIns(staleTime: Instant): StaleTradeIns {
        val call = getGraphileClient().query(GetStaleTradeInsQuery(staleTime))
        val data = call.lanteNixExecute().lanteNixData()

        // The `!!` throws a NullPointerException when the response has no staleTradeIns, and the
        // same holds for deadTradeIns, so a partial response fails the whole call rather than
        // returning empty lists.
        val getStaleTradeIns = data.staleTradeIns!!
        val staleIds: List<Int> = getStaleTradeIns.nodes.map { it.id }
        val getDeadTradeIns = data.deadTradeIns!!
        val deadIds: List<Int> = getDeadTradeIns.nodes.map { it.id }

        return StaleTradeIns(staleIds, deadIds)
    }

    suspend fun cancelTradeIns(tradeIns: List<Int>) {
        val call = getGraphileClient().mutation(CancelTradeInsMutation(tradeIns))
        call.lanteNixExecute().lanteNixData()
    }

    suspend fun deleteTradeIns(tradeIns: List<Int>) {
        val call = getGraphileClient().mutation(DeleteTradeInsMutation(tradeIns))
        call.lanteNixExecute().lanteNixData()
    }

    suspend fun updateTradeInContractSeen(tradeInId: Int, seen: Boolean) {
        getGraphileClient().mutation(UpdateTradeinContractSeenMutation(tradeInId, seen)).lanteNixExecute()
    }

    suspend fun getCheckPricingTradeIns(now: Instant): List<PricingCheckTradeIn> {
        val call = getGraphileClient().query(GetPriceCheckTradeInsQuery(now))
        val data = call.lanteNixExecute().lanteNixData()
        // mapNotNull drops a trade-in when its guaranteedPrice is null, when its grade matches no
        // TradeinGradingTypes name exactly (case-sensitive), or when testCosmetics is null. A null
        // store, country or organization throws instead of being skipped.
        return data.tradeinTradeins!!.nodes.mapNotNull {
            val guaranteedPrice = it.guaranteedPrice
            val price = if (guaranteedPrice != null) {
                TradeinGradingTypes.entries.find { g -> g.name == it.grade }?.let { g ->
                    val isCarrierLocked = !it.carrierStatus.equals("UNLOCKED", true)
                    // The last argument treats a null pen flag as included, because only an
                    // explicit false gives false.
                    PricingCheckTradeIn(
                        it.id,
                        it.testId,
                        guaranteedPrice,
                        g,
                        it.deviceModel,
                        it.store!!.countryByCountry!!.code,
                        // Only enterprise organizations carry their id along
                        if (it.store!!.organization!!.type.toClientSide() == OrganizationTypes.ENTERPRISE) {
                            it.store!!.organization!!.id
                        } else {
                            null
                        },
                        it.storeId,
                        isCarrierLocked,
                        it.prolog,
                        it.testCosmetics ?: return@mapNotNull null,
                        it.tradeinActivityFeedsByTradeinId.totalCount,
                        it.isOriginalOemSPencilIncluded != false
                    )
                }
            } else {
                null
            }
            if (price != null) {
                price
            } else {
                null
            }
        }
    }

    suspend fun getTradeInPricing(
        pricingData: PricingData,
        getDefaultTradeinPricing: suspend (
            modelId: String,
            countryCode: String,
            capacity: Int,
            mode: DeviceCarrierModes
        ) -> List<TradeInPricing>
    ): TradeinPrice? {
        // A null result from the organization lookup becomes an empty list, so the lookup then
        // falls back to the defaults alone.
        val pricing = getPricingByDeviceAndOrganization(
            pricingData.grade,
            pricingData.organizationId,
            pricingData.name,
            pricingData.country,
            pricingData.capacity,
            pricingData.carrierMode
        ) ?: emptyList()

        val defaultPricesFromApi = getDefaultTradeinPricing(
            pricingData.name,
            pricingData.country,
            pricingData.capacity,
            pricingData.carrierMode
        )
        // Organization prices take precedence over the defaults
        val prices = pricing + defaultPricesFromApi

        // find returns the first entry with the grade, so an organization price wins over a
        // default of the same grade. If neither list has that grade, the whole method returns null
        // before any deduction is computed.
        val price = prices.find { it.grade == pricingData.grade } ?: run {
            return@getTradeInPricing null
        }

        val finalDeduction = getDeduction(
            pricingData.applyBackDamageDeduction,
            pricingData.smallCarrierDeduction,
            pricingData.applyOemPenDeduction,
            price
        )
        // Both prices lose the same deduction and are floored at 10. For example, a price of 50
        // with a deduction of 45 gives 5, which becomes 10, while a public price of 80 gives 35.
        return TradeinPrice(
            (price.price.toFloat() - finalDeduction).coerceAtLeast(10f),
            (price.publicPrice.toFloat() - finalDeduction).coerceAtLeast(10f)
        )
    }
}
