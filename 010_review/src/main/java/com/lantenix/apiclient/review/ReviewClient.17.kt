package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewActivityFeed
import com.lantenix.client.model.review.ReviewRecipientClient
import com.lantenix.client.model.review.ReviewReviewAnalytics
import com.lantenix.client.model.review.StoreReviewInfoReply
import com.lantenix.client.model.review.toGraphQl
import com.lantenix.service.graphql.CreateActivityFeedMutation
import com.lantenix.service.graphql.GetReviewRecipientClientByTicketQuery
import com.lantenix.service.graphql.GetStoresReviewsReplyInfoQuery
import com.lantenix.service.graphql.GetStoresReviewsWithReviewAnalyticsQuery
import com.lantenix.service.graphql.type.CreateReviewActivityFeedInput
import com.lantenix.service.graphql.type.ReviewActivityFeedInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant

class ReviewClient {
    suspend fun createActivityFeed(entity: ReviewActivityFeed) {
        // When status is null, Optional.present(null) sends an explicit null for that field
        // instead of leaving it out of the input.
        getGraphileClient().mutation(
            CreateActivityFeedMutation(
                CreateReviewActivityFeedInput(
                    reviewActivityFeed = ReviewActivityFeedInput(
                        reviewId = Optional.present(entity.reviewId),
                        status = Optional.present(entity.status?.toGraphQl()),
                        response = Optional.present(entity.response),
                        userId = Optional.present(entity.userId),
                        actionBy = entity.actionBy.toGraphQl(),
                        actionType = entity.actionType.toGraphQl(),
                        storeId = Optional.present(entity.storeId),
                    )
                )
            )
        ).lanteNixExecute()
    }

    suspend fun getAllStoresReviewsWithReviewAnalytics(
        storesIds: List<Int>,
        startDate: Instant?,
        endDate: Instant?
    ): List<ReviewReviewAnalytics> {
        val limit = DEFAULT_LIMIT
        var offset = 0
        val totalItems: MutableList<ReviewReviewAnalytics> = mutableListOf()

        // Fetch page by page until an empty page comes back
        while (true) {
            val allStoresReviewsWithReviewAnalytics =
                getGraphileClient().query(
                    GetStoresReviewsWithReviewAnalyticsQuery(
                        storeIds = storesIds,
                        startDate = startDate,
                        endDate = endDate,
                        limit = limit,
                        offset = offset
                    )
                ).lanteNixExecute().lanteNixData().getStoresReviewsWithReviewAnalytics
                    ?.nodes?.map { it.reviewWithReviewAnalyticsInfoFragment.toClient() }
                    .orEmpty()
            if (allStoresReviewsWithReviewAnalytics.isNotEmpty()) {
                totalItems.addAll(allStoresReviewsWithReviewAnalytics)
                // Advances by the requested limit, not the returned count, so a short final page
                // is followed by one more request that comes back empty and ends the loop.
                offset += limit
            } else {
                // An empty page is the only exit, so at least one query always runs, even when
                // storesIds is empty.
                break
            }
        }

        return totalItems
    }

    suspend fun getReviewRecipientClientByTicket(
        ticketUuid: String
    ): ReviewRecipientClient? {
        // Only the first matching node is used; returns null when the ticket matches nothing.
        return getGraphileClient()
            .query(GetReviewRecipientClientByTicketQuery(ticketUuid)).lanteNixExecute()
            .lanteNixData().reviewRecipientClients?.nodes?.firstOrNull()
            ?.reviewRecipientClientFragment?.toClientModel()
    }

    suspend fun getStoresReviewsRepliesInfo(
        storesIds: List<Int>,
        startDate: Instant? = null,
        endDate: Instant? = null
    ): List<StoreReviewInfoReply> {
        val limit = DEFAULT_LIMIT
        val res: MutableList<StoreReviewInfoReply> = mutableListOf()
        var page = 0
        while (true) {
            // The offset comes from the page index, so page 2 with limit 50 requests items from
            // offset 100.
            val items = getGraphileClient().query(
                GetStoresReviewsReplyInfoQuery(
                    storesIds,
                    limit,
                    page * limit,
                    startDate,
                    endDate
                )
            ).lanteNixExecute().lanteNixData().getStoresReviewsRepliesInfo?.nodes?.map {
                it.storeReviewReplyInfoFragment.toClient()
            }.orEmpty()
            if (items.isNotEmpty()) {
                res.addAll(items)
            } else {
                break
            }
            // Incremented only after a non-empty page, so each offset is requested once.
            page++
        }
        return res
    }

    companion object {
        /**
         * Page size shared by both paginated queries; each loop makes one request per 50 items
         * plus one.
         */
        private const val DEFAULT_LIMIT = 50
    }
}
