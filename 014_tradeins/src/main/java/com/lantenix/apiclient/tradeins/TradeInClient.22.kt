/*
 * Wraps a GraphQL client for trade-in records, turning raw query and mutation results into client
 * model objects. Each method builds one generated operation, sends it through getGraphileClient(),
 * runs lanteNixExecute() on the call and unwraps the payload with lanteNixData before mapping
 * fragments through converter functions. The lookups that return one record keep only the first
 * node and give null when nothing matches. The methods share no state, so they can be called in
 * any order.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.core.QueryResponse
import com.lantenix.client.model.tradein.TradeinDeviceStatuses
import com.lantenix.client.model.tradein.TradeinPaymentStatus
import com.lantenix.client.model.tradeins.BuyBack
import com.lantenix.client.model.tradeins.TradeInPricing
import com.lantenix.client.model.tradeins.TradeinFiscalCode
import com.lantenix.client.model.tradeins.TradeinPaymentTransaction
import com.lantenix.service.graphql.CreateTradeInFiscalCodeMutation
import com.lantenix.service.graphql.DeletePricingByCapacityMutation
import com.lantenix.service.graphql.GetTradeInFiscalCodeQuery
import com.lantenix.service.graphql.GetTradeinPaymentsTransactionByIdQuery
import com.lantenix.service.graphql.GetTradeinPricingByModelCapacitiesQuery
import com.lantenix.service.graphql.GetTradeinsByOrganizationIdQuery
import kotlinx.datetime.Instant

class TradeInClient {
    /**
     * Gives null when the transaction list or its nodes are absent or empty; otherwise only the
     * first node is converted, even if the store has several for this trade-in.
     */
    suspend fun getTradeinPaymentsTransaction(storeId: Int, tradeinId: Int): TradeinPaymentTransaction? {
        return lanteNixData(
            getGraphileClient().query(
                GetTradeinPaymentsTransactionByIdQuery(
                    storeId = storeId,
                    buyBackId = tradeinId,
                )
            ).lanteNixExecute()
        ).tradeinPaymentsTransactions?.nodes?.firstOrNull()
            ?.tradeinPaymentsTransactionFragment?.let {
                toTradeinPaymentsTransaction(it)
            }
    }

    /**
     * Gives null when the mutation payload carries no fiscal code fragment, so callers cannot tell
     * an empty payload from a missing record by the return value alone.
     */
    suspend fun createTradeinFiscalCode(
        storeId: Int,
        tradeinId: Int,
        fiscalCode: String,
        countryCode: String,
    ): TradeinFiscalCode? {
        return lanteNixData(
            getGraphileClient().mutation(
                CreateTradeInFiscalCodeMutation(
                    storeId = storeId,
                    tradeinId = tradeinId,
                    fiscalCode = fiscalCode,
                    countryCode = countryCode,
                )
            ).lanteNixExecute()
        ).createTradeinFiscalCode?.tradeinFiscalCode?.tradeinFiscalCodeFragment?.let {
            toTradeinFiscalCode(it)
        }
    }

    /**
     * Scoped by trade-in id alone with no store, and it keeps only the first fiscal code node.
     */
    suspend fun getTradeinFiscalCode(tradeinId: Int): TradeinFiscalCode? {
        return lanteNixData(
            getGraphileClient().query(
                GetTradeInFiscalCodeQuery(buyBackId = tradeinId)
            ).lanteNixExecute()
        ).tradeinFiscalCodes?.nodes?.firstOrNull()?.tradeinFiscalCodeFragment?.let {
            toTradeinFiscalCode(it)
        }
    }

    /**
     * Gives an empty list, never null, when the pricing connection or its nodes are absent.
     */
    suspend fun getTradeinPricingByModelCapacities(modelCapacityIds: List<Int>): List<TradeInPricing> {
        return lanteNixData(
            getGraphileClient().query(
                GetTradeinPricingByModelCapacitiesQuery(
                    capacities = modelCapacityIds
                )
            ).lanteNixExecute()
        ).tradeinPricings?.nodes?.map { it.tradeInPricingFragment.toTradeInPricing() }.orEmpty()
    }

    /**
     * The mutation result is executed but discarded, so nothing about the deletion is returned.
     */
    suspend fun deletePricingByCapacity(deviceModelCapacityId: Int) {
        getGraphileClient().mutation(
            DeletePricingByCapacityMutation(
                deviceModelCapacityId = deviceModelCapacityId
            )
        ).lanteNixExecute()
    }

    suspend fun getTradeInsByOrganizationId(
        search: String,
        organizationId: Int,
        stores: List<Int>,
        deviceStatuses: List<TradeinDeviceStatuses>,
        paymentStatus: List<TradeinPaymentStatus>,
        statuses: List<String>,
        to: Instant,
        since: Instant,
        first: Int,
        offset: Int,
    ): QueryResponse<BuyBack> {
        // Enum filters are sent by their constant names, while trade-in statuses go through as raw
        // strings. The `!!` throws if the search field comes back null.
        val searchTradeinsByOrganization = lanteNixData(
            getGraphileClient().query(
                GetTradeinsByOrganizationIdQuery(
                    search = search,
                    organizationId = organizationId,
                    storeIds = stores,
                    deviceStatuses = deviceStatuses.map { it.name },
                    paymentStatuses = paymentStatus.map { it.name },
                    tradeinStatuses = statuses,
                    to = to,
                    since = since,
                    first = first,
                    offset = offset
                )
            ).lanteNixExecute()
        ).searchTradeinsByOrganization!!

        // totalCount is the server's full match count, not the page size. For example, first = 20,
        // offset = 40 and 95 matches give at most 20 items with a total of 95.
        return searchTradeinsByOrganization.nodes.map { node ->
            toBuyBack(node.tradeInFragment)
        }.let { QueryResponse(it, searchTradeinsByOrganization.totalCount) }
    }

}
