/*
 * Each method builds one generated GraphQL operation, sends it through getGraphileClient(), runs
 * lanteNixExecute and then lanteNixData on the result, and maps the returned fragments to client
 * model types. The class holds no state, so every call is independent. Nulls in the response lead
 * to null or an empty list in some methods and to a thrown exception in others.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceCarrierModes
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.client.model.tradein.TradeinQuoteStatuses
import com.lantenix.client.model.tradein.toGraphQl
import com.lantenix.client.model.tradeins.TradeinQuote
import com.lantenix.client.model.tradeins.TradeinQuoteSmsData
import com.lantenix.service.graphql.CreateTradeinQuoteMutation
import com.lantenix.service.graphql.GetTradeinQuoteSmsDataQuery
import com.lantenix.service.graphql.GetTradeinQuotesQuery
import com.lantenix.service.graphql.RetargetTradeinQuotesQuery
import com.lantenix.service.graphql.SearchTradeinQuotesQuery
import com.lantenix.service.graphql.SetRetargetTradeinQuotesMutation
import kotlinx.datetime.Instant
import kotlin.random.Random

// Suspending calls that create, list, search, fetch SMS data for, retarget and mark
// trade-in quotes over the GraphQL client.
class TradeInClient {
	suspend fun createQuote(
		storeId: Int,
		customerId: Int,
		deviceModelId: Int,
		deviceModelCapacityId: Int,
		deviceCarrierMode: DeviceCarrierModes,
		offer: Double,
		status: TradeinQuoteStatuses
	): TradeinQuote? {
		val client = getGraphileClient()
		// Random.nextInt excludes its upper bound, so the code is always a four-digit string from
		// "1000" to "9999".
		val shortCode = Random.nextInt(1000, 10000).toString()

		val data = client.mutation(CreateTradeinQuoteMutation(
			store = storeId,
			customer = customerId,
			deviceModel = deviceModelId,
			deviceModelCapacity = deviceModelCapacityId,
			deviceCarrierMode = deviceCarrierMode.toGraphQl(),
			offer = offer,
			status = status.toGraphQl(),
			shortCode = shortCode
		)).lanteNixExecute().lanteNixData().createTradeinQuote

		// Returns null if the payload, its quote or the quote's fragment is null.
		return data?.tradeinQuote?.tradeInQuoteFragment?.toTradeinQuote()
	}

	suspend fun getQuotes(storeId: Int): List<TradeinQuote> {
		val data = getGraphileClient().query(
			GetTradeinQuotesQuery(storeId)
		).lanteNixExecute().lanteNixData().tradeinQuotes
		// If the response has no result, the method returns an empty list rather than failing.
		return data?.nodes?.map { it.tradeInQuoteFragment.toTradeinQuote() } ?: listOf()
	}

	suspend fun searchQuotes(
		query: String,
		storeId: Int,
		statuses: List<TradeinQuoteStatuses>,
		limit: Int,
		offset: Int
	): List<TradeinQuote> {
		return getGraphileClient().query(
			SearchTradeinQuotesQuery(query, storeId, statuses.map { it.name }, limit, offset)
		).lanteNixExecute().lanteNixData().searchTradeinQuotes?.nodes?.map {
			it.tradeInQuoteFragment.toTradeinQuote()
		} ?: listOf()
	}

	suspend fun getQuoteSmsData(quoteId: Int): TradeinQuoteSmsData {
		return getGraphileClient().query(
			GetTradeinQuoteSmsDataQuery(quoteId)
		).lanteNixExecute().lanteNixData().tradeinQuote!!.tradeInQuoteSmsFragment.toTradeinQuoteSmsData()
	}

	suspend fun retargetTradeInQuotes(than: Instant): List<TradeinQuoteSmsData> {
		// The caller's cutoff becomes the twoWeeksAgo variable; no two-week span is computed here.
		val query = RetargetTradeinQuotesQuery(twoWeeksAgo = than)

		return getGraphileClient().query(query)
			.lanteNixExecute().lanteNixData().tradeinQuotes!!.nodes.map { it.tradeInQuoteSmsFragment.toTradeinQuoteSmsData() }
	}

	suspend fun setQuotesAsRetarget(quotes: List<Int>) {
		// The response data is unwrapped but not used, and the method returns Unit.
		getGraphileClient().mutation(
			SetRetargetTradeinQuotesMutation(quotesToSetRetarget = quotes)
		).lanteNixExecute().lanteNixData()
	}
}
