/*
 * Reads and writes trade-in activity feeds over a GraphQL client, turning each response into the
 * app's BuyBackActivityFeed model. The read paths call query, lanteNixExecute and lanteNixData
 * in that order, then unwrap nullable fields with safe calls. Creating a feed takes two calls,
 * with the item step depending on the feed made first.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.apiclient.core.toUser
import com.lantenix.client.model.tradeins.BuyBackActivityFeed
import com.lantenix.client.model.tradeins.BuyBackActivityFeedItem
import com.lantenix.service.graphql.CreateTradeinActivityFeedMutation
import com.lantenix.service.graphql.GetTradeinActivityFeedByIdQuery
import com.lantenix.service.graphql.GetTradeinActivityFeedPhotoIdQuery
import com.lantenix.service.graphql.GetTradeinActivityFeedsQuery

// Converts trade-in activity feed responses and looks up, lists and creates
// buy-back activity feeds.
class TradeInClient {

    /**
     * Whatever the mutation result holds, this mapping always sets item to
     * BuyBackActivityFeedItem.Created; user stays null when the response has no user or user
     * fragment.
     */
    private fun CreateTradeinActivityFeedMutation.TradeinActivityFeed.toBuybackActivityFeed(): BuyBackActivityFeed =
        BuyBackActivityFeed(
            id = id,
            buybackId = tradeinId,
            created = createdAt,
            item = BuyBackActivityFeedItem.Created,
            storeId = storeId,
            user = user?.userFragment?.toUser(),
        )

    /**
     * Makes two round trips: the photo query yields only an activity feed id, which is then
     * fetched by id, and a missing photo or feed id ends in null before the second query.
     */
    suspend fun getBuyBackActivityFeedByPhotoId(id: String): BuyBackActivityFeed? =
        getGraphileClient()
            .query(GetTradeinActivityFeedPhotoIdQuery(id))
            .lanteNixExecute()
            .lanteNixData().tradeinActivityFeedPhoto
            ?.activityFeedId
            ?.let { getBuyBackActivityFeedById(it) }

    /**
     * Returns null when no feed matches the id, because the safe calls stop on a null feed.
     */
    suspend fun getBuyBackActivityFeedById(id: String): BuyBackActivityFeed? =
        getGraphileClient()
            .query(GetTradeinActivityFeedByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData().tradeinActivityFeed
            ?.tradeinActivityFeedFragment
            ?.toBuybackActivityFeed()

    suspend fun getBuyBackActivityFeeds(
        buybackId: Int,
        offset: Int,
        limit: Int,
    ): List<BuyBackActivityFeed> {
        val query = GetTradeinActivityFeedsQuery(buybackId, offset, limit)

        // The !! throws a NullPointerException if the response has no tradeinActivityFeeds, while
        // empty nodes give an empty list and any mapping that yields null is dropped.
        return getGraphileClient()
            .query(query)
            .lanteNixExecute()
            .lanteNixData().tradeinActivityFeeds!!.nodes
            .takeIf { it.isNotEmpty() }
            ?.map { it.tradeinActivityFeedFragment.toBuybackActivityFeed() }
            ?.filterNotNull()
            .orEmpty()
    }

    /**
     * Because storeId follows the defaulted userId, a caller that leaves out userId must pass
     * storeId by name.
     */
    suspend fun createBuyBackActivityFeed(
        buybackId: Int,
        feedItem: BuyBackActivityFeedItem,
        userId: String? = null,
        storeId: Int,
    ): Pair<String, String> {
        val feed = createBuyBackActivityFeedWithoutItem(buybackId, userId, storeId, feedItem)
        // The item call takes the feed from the previous line, so the two steps must run in this
        // order, and its Pair is returned unchanged.
        return createBuyBackActivityFeedItem(feed, feedItem)
    }

}
