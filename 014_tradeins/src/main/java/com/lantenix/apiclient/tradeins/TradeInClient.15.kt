/*
 * Computes guaranteed trade-in prices and reads and writes store payout methods through GraphQL
 * queries and mutations. getGuaranteedTradeInPricing merges organization-specific and default
 * price lists, picks the row for the requested grade, and subtracts the deductions that
 * getDeduction totals. The pricing and payout calls each build a request with getGraphileClient,
 * execute it with lanteNixExecute, and map the response nodes into client models.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceCarrierModes
import com.lantenix.client.model.tradein.toGraphQl
import com.lantenix.client.model.tradeins.PayoutMethod
import com.lantenix.client.model.tradeins.PricingData
import com.lantenix.client.model.tradeins.TradeInPricing
import com.lantenix.service.graphql.CreateTradeinPayoutMethodStoreMutation
import com.lantenix.service.graphql.GetTradeInsPricingQuery
import com.lantenix.service.graphql.GetTradeinPayoutMethodStoresQuery
import com.lantenix.service.graphql.UpdateTradeinPayoutMethodStoreMutation

class TradeInClient {
    suspend fun getGuaranteedTradeInPricing(
        pricingData: PricingData,
        getDefaultTradeinPricing: suspend (name: String?, country: String, capacity: Int, carrierMode: DeviceCarrierModes?) -> List<TradeInPricing>
    ): Float? {
        // Organization-specific rows come first in the combined list, so when both lists hold the
        // requested grade, the firstOrNull below picks the organization row. A null organization
        // result adds nothing, and only default rows are used.
        val pricing = getPricingByDeviceAndOrganization(
            pricingData.grade,
            pricingData.organizationId,
            pricingData.name,
            pricingData.country,
            pricingData.capacity,
            pricingData.carrierMode
        ).orEmpty() + getDefaultTradeinPricing(
            pricingData.name,
            pricingData.country,
            pricingData.capacity,
            pricingData.carrierMode
        )

        // With no row for the grade, the method returns null instead of a price.
        val price = pricing.firstOrNull { it.grade == pricingData.grade } ?: return null
        val deduction = getDeduction(
            pricingData.applyBackDamageDeduction,
            pricingData.smallCarrierDeduction,
            pricingData.applyOemPenDeduction,
            price
        )
        // The guaranteed price never drops below 10
        return (price.price.toFloat() - deduction).coerceAtLeast(10.0f)
    }

    /**
     * Adds up only the deductions whose flag is set. An enabled deduction that is null on the
     * price row counts as 0, so enabling back damage (20) and OEM pen (null) gives a total of 20.
     */
    fun getDeduction(
        applyBackDamageDeduction: Boolean,
        smallCarrierDeduction: Boolean,
        applyOemPenDeduction: Boolean,
        price: TradeInPricing
    ): Float {
        val backDamageDeduction = if (applyBackDamageDeduction) price.backDamageDeduction ?: 0.0 else 0.0
        val financeSmallCarrierDeduction =
            if (smallCarrierDeduction) price.financeSmallCarrierDeduction ?: 0.0 else 0.0
        val oemPenDeduction = if (applyOemPenDeduction) price.oemPenDeduction ?: 0.0 else 0.0

        return (backDamageDeduction + financeSmallCarrierDeduction + oemPenDeduction).toFloat()
    }

    /**
     * When the response has no data or no pricing nodes, this returns an empty list instead of
     * failing.
     */
    suspend fun getAllPricing(): List<TradeInPricing> {
        return getGraphileClient()
            .query(GetTradeInsPricingQuery())
            .lanteNixExecute()
            .data?.tradeinPricings?.nodes
            ?.map { toTradeInPricing(it.tradeInPricingFragment) }.orEmpty()
    }

    suspend fun getPayoutMethods(storeId: Int): List<PayoutMethod> {
        return getGraphileClient()
            .query(GetTradeinPayoutMethodStoresQuery(storeId))
            .lanteNixExecute().lanteNixData().tradeinPayoutMethodStores!!.nodes.map { it.toPayoutMethod() }
    }

    suspend fun createPayoutMethod(payoutMethod: PayoutMethod): PayoutMethod {
        return getGraphileClient()
            .mutation(
                CreateTradeinPayoutMethodStoreMutation(
                    storeId = payoutMethod.storeId,
                    type = payoutMethod.type.toGraphQl(),
                    accountUser = payoutMethod.accountUser,
                    accountNumber = payoutMethod.accountNumber,
                    isDefault = payoutMethod.isDefault
                )
            )
            .lanteNixExecute()
            .lanteNixData().createTradeinPayoutMethodStore!!.tradeinPayoutMethodStore!!.toPayoutMethod()
    }

    /**
     * The record is identified by id. Only the account user, account number and default flag are
     * sent, so store and type are not changed here.
     */
    suspend fun updatePayoutMethod(payoutMethod: PayoutMethod): PayoutMethod {
        return getGraphileClient()
            .mutation(
                UpdateTradeinPayoutMethodStoreMutation(
                    accountUser = payoutMethod.accountUser,
                    accountNumber = payoutMethod.accountNumber,
                    isDefault = payoutMethod.isDefault,
                    id = payoutMethod.id
                )
            )
            .lanteNixExecute()
            .lanteNixData().updateTradeinPayoutMethodStore!!.tradeinPayoutMethodStore!!.toPayoutMethod()
    }

}
