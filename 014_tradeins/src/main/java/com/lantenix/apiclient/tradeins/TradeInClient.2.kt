/*
 * Reads and writes trade-ins ("buybacks") over GraphQL through getGraphileClient(), turning each
 * returned tradeInFragment into a BuyBack. Every call sends a query or mutation, then runs
 * lanteNixExecute and lanteNixData before reading the result. The update methods first look up
 * the buyback with getBuyBack, send a mutation with that buyback's id, and return the id from the
 * response. No state is kept between calls.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.tradeins.BuyBack
import com.lantenix.client.model.tradeins.BuybackImageType
import com.lantenix.service.graphql.CreateEmptyTradeinMutation
import com.lantenix.service.graphql.GetTradeinsByDatePerOrganizationQuery
import com.lantenix.service.graphql.GetTradeinsByDateQuery
import com.lantenix.service.graphql.UpdateTradeinCustomerMutation
import com.lantenix.service.graphql.UpdateTradeinTestMutation
import com.lantenix.service.graphql.type.TradeinImageTypes
import java.util.UUID
import kotlinx.datetime.Instant

class TradeInClient {
    /**
     * The when has no else branch, so adding a BuybackImageType constant without a matching branch
     * here stops compilation.
     */
    private fun BuybackImageType.toBuyBackImageType(): TradeinImageTypes {
        return when (this) {
            BuybackImageType.FRONT -> TradeinImageTypes.FRONT
            BuybackImageType.BACK -> TradeinImageTypes.BACK
            BuybackImageType.LEFT -> TradeinImageTypes.LEFT
            BuybackImageType.RIGHT -> TradeinImageTypes.RIGHT
            BuybackImageType.BOTTOM -> TradeinImageTypes.BOTTOM
            BuybackImageType.RECEIPT -> TradeinImageTypes.RECEIPT
            BuybackImageType.UNKNOWN__ -> TradeinImageTypes.UNKNOWN__
        }
    }

    /** Gets all Buybacks of a store in the given interval */
    suspend fun getBuyBacksByDate(storeId: Int, from: Instant, until: Instant): List<BuyBack> {
        // tradeinTradeins is asserted non-null, so a response without it throws a
        // NullPointerException rather than returning an empty list.
        val data = getGraphileClient()
            .query(GetTradeinsByDateQuery(storeId, from, until))
            .lanteNixExecute()
            .lanteNixData()
            .tradeinTradeins!!
            .nodes
            .map { it.tradeInFragment.toBuyBack() }
        return data
    }

    /** Gets all Buybacks of an organization in the given interval */
    suspend fun getBuyBacksByDatePerOrganization(organizationId: Int, from: Instant, until: Instant): List<BuyBack> {
        // A missing getTradeinsByOrganization result or missing nodes gives an empty list instead
        // of an error.
        val data = getGraphileClient()
            .query(GetTradeinsByDatePerOrganizationQuery(organizationId, from, until))
            .lanteNixExecute()
            .lanteNixData()
            .getTradeinsByOrganization
            ?.nodes
            ?.map { it.tradeInFragment.toBuyBack() } ?: emptyList()
        return data
    }

    /** Create an empty buyback */
    suspend fun createEmptyBuyback(storeId: Int) = runCatching {
        // Short id made of the letters and digits of the first 13 characters of a random UUID
        val id = UUID.randomUUID().toString().substring(0, 13).filter { it.isLetterOrDigit() }
        // The first 13 characters of a UUID are 8 hex digits, a hyphen and 4 more, so the filter
        // leaves 12 characters, e.g. "1b4e28ba-2fa1" becomes "1b4e28ba2fa1". The result is null
        // when any part of the payload is absent, and getOrThrow rethrows any failure.
        getGraphileClient().mutation(CreateEmptyTradeinMutation(storeId, id)).lanteNixExecute().lanteNixData().createTradeinTradein?.tradeinTradein?.tradeInFragment?.toBuyBack()
    }.getOrThrow()

    /** Update a Buyback with a customer */
    suspend fun updateBuyBackCustomer(id: String, customerId: Int): Int {
        // The given id is used only for the lookup, and the mutation takes the id of the fetched
        // buyback; a null update payload throws.
        val buyback = getBuyBack(id)
        return getGraphileClient().mutation(
            UpdateTradeinCustomerMutation(
                buyback.id,
                customerId,
            ),
        ).lanteNixExecute().lanteNixData().updateTradeinTradein!!.tradeinTradein!!.id
    }

    /** Update a Buyback with a test request */
    suspend fun updateBuyBackTest(id: String, testId: Int, testAt: Instant): Int {
        // Like updateBuyBackCustomer, this looks up the buyback first and throws if the response
        // has no updated trade-in.
        val buyback = getBuyBack(id)
        return getGraphileClient().mutation(
            UpdateTradeinTestMutation(
                buyback.id,
                testId,
                testAt,
            ),
        ).lanteNixExecute().lanteNixData().updateTradeinTradein!!.tradeinTradein!!.id
    }

}
