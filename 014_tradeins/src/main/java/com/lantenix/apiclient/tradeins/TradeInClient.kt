/*
 * Reads, pages and searches trade-ins and upserts trade-in pricing through a GraphQL client,
 * turning results into BuyBack models. Each public call builds a generated query or mutation, runs
 * it through lanteNixExecute and then lanteNixData, and force-unwraps the root field it expects.
 * A missing field therefore surfaces as a NullPointerException rather than a null result. Query
 * results arrive as fragments, which toBuyBack converts.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.tradein.TradeinStatusModes
import com.lantenix.client.model.tradein.toGraphQl
import com.lantenix.client.model.tradeins.BuyBack
import com.lantenix.client.model.tradeins.BuyBacksWithTotal
import com.lantenix.client.model.tradeins.BuybackImageType
import com.lantenix.service.graphql.GetTradeinQuery
import com.lantenix.service.graphql.GetTradeinsQuery
import com.lantenix.service.graphql.InsertOrUpdateTradeinPricingMutation
import com.lantenix.service.graphql.SearchTradeinsQuery
import com.lantenix.service.graphql.type.TradeinImageTypes
import com.apollographql.apollo.ApolloClient
import com.devit.logger.Logger
import kotlinx.datetime.Instant

class TradeInClient(private val graphileApiClient: GraphileApiClient) {
    /**
     * The getter runs on every access, so each request asks graphileApiClient for its client
     * instead of keeping one.
     */
    private val graphileClient: ApolloClient
        get() {
            return graphileApiClient.getGraphileClient()
        }

    /**
     * Prices and deductions left out are sent as 0.0. The method returns the integer from the
     * mutation result, and both that field and its integer are force-unwrapped, so a null from the
     * server throws.
     */
    suspend fun createOrUpdateTradeinPricingMutation(
        organizationId: Int,
        deviceModelCapacityId: Int,
        country: String,
        grade: String,
        price: Double,
        carrierMode: String,
        damageDeduction: Double = 0.0,
        carrierDeduction: Double = 0.0,
        notWorkingPrice: Double = 0.0,
        publicPrice: Double = 0.0,
        penDeduction: Double = 0.0,
    ) : Int {
        return graphileClient
            .mutation(
                InsertOrUpdateTradeinPricingMutation(
                    organizationId = organizationId,
                    deviceModelCapacityId = deviceModelCapacityId,
                    country = country,
                    grade = grade,
                    price = price,
                    carrierMode = carrierMode,
                    damageDeduction = damageDeduction,
                    carrierDeduction = carrierDeduction,
                    notWorkingPrice = notWorkingPrice,
                    publicPrice = publicPrice,
                    penDeduction = penDeduction,
                ),
            )
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateTradeinPricing!!
            .integer!!
    }

    /**
     * first() throws NoSuchElementException when no node matches the id. An unknown id therefore
     * throws rather than returning null.
     */
    suspend fun getBuyBack(id: String): BuyBack? {
        val result =
            graphileClient
                .query(GetTradeinQuery(id = id))
                .lanteNixExecute()
                .lanteNixData()
                .tradeinTradeins!!
        return toBuyBack(result.nodes.first().tradeInFragment)
    }

    /**
     * Paging uses offset and limit, and totalCount comes back with the page so callers can count
     * pages. For example, offset 20 with limit 10 asks for items 21 to 30.
     */
    suspend fun getBuyBacks(
        storeId: Int,
        offset: Int,
        limit: Int,
    ): BuyBacksWithTotal {
        val res =
            graphileClient
                .query(
                    GetTradeinsQuery(
                        storeId = storeId,
                        limit = limit,
                        offset = offset,
                    ),
                )
                .lanteNixExecute()
                .lanteNixData()
                .tradeinTradeins!!
        return BuyBacksWithTotal(res.nodes.map { toBuyBack(it.tradeInFragment) }, res.totalCount)
    }

    suspend fun searchBuyBacks(
        storeId: Int,
        offset: Int,
        limit: Int,
        query: String,
        from: Instant,
        until: Instant,
        status: List<TradeinStatusModes>? = null,
        campaignStatus: List<Boolean>? = null,
    ): BuyBacksWithTotal {
        // No status filter means all status modes
        val statusModes = (status ?: TradeinStatusModes.entries).map { it.toGraphQl() }
        // When status is null, every TradeinStatusModes entry is converted and sent by enum name,
        // so no trade-in is filtered out by status. A null campaignStatus is passed through
        // unchanged.
        val res =
            graphileClient
            .query(
                SearchTradeinsQuery(
                    storeId = storeId,
                    limit = limit,
                    offset = offset,
                    query = query,
                    from = from,
                    until = until,
                    status = statusModes.map { it.name },
                    campaignStatus = campaignStatus,
                ),
            )
                .lanteNixExecute()
                .lanteNixData()
                .searchTradeinsClient
        // Nodes for which toBuyBack gives null are dropped. A page can then hold fewer items than
        // limit while totalCount stays the server's count.
        return BuyBacksWithTotal(res!!.nodes.mapNotNull { toBuyBack(it.tradeInSearchFragment) }, res.totalCount)
    }

    /**
     * The when must cover every generated constant, so adding a value to TradeinImageTypes stops
     * compilation until it is mapped. UNKNOWN__ is the slot the generated enum keeps for values
     * the schema did not declare.
     */
    private fun toBuyBackImageType(imageType: TradeinImageTypes): BuybackImageType {
        return when (imageType) {
            TradeinImageTypes.FRONT -> BuybackImageType.FRONT
            TradeinImageTypes.BACK -> BuybackImageType.BACK
            TradeinImageTypes.LEFT -> BuybackImageType.LEFT
            TradeinImageTypes.RIGHT -> BuybackImageType.RIGHT
            TradeinImageTypes.BOTTOM -> BuybackImageType.BOTTOM
            TradeinImageTypes.RECEIPT -> BuybackImageType.RECEIPT
            TradeinImageTypes.UNKNOWN__ -> BuybackImageType.UNKNOWN__
        }
    }

    companion object {
        /**
         * simpleName is non-null for a named class like this one, so the force-unwrap holds.
         */
        private val logger = Logger(TradeInClient::class.simpleName!!)
    }
}
