/*
 * Sends ticket activity-feed operations through the GraphQL client from getGraphileClient and
 * turns each response's activity feed fragment into a TicketActivityFeed. Each call builds a
 * generated query or mutation, runs it with lanteNixExecute, unwraps it with lanteNixData and
 * walks nullable fields, so a null at any level yields null or an empty list. Creation is split
 * per feed subtype, updates dispatch on subtype, and reads either page or search. The class keeps
 * no state between calls.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.TicketActivityFeed
import com.lantenix.service.graphql.CreateActivityFeedLinkSharedMutation
import com.lantenix.service.graphql.CreateActivityFeedNewCheckInMutation
import com.lantenix.service.graphql.CreateActivityFeedPaymentFailedMutation
import com.lantenix.service.graphql.GetTicketActivityFeedQuery
import com.lantenix.service.graphql.SearchActivityFeedsMutation

class TicketClient {

    /**
     * Creates a check-in entry for the given feed id from the check-in, its initial test, the
     * comment and the store, and also records the comment's hashtags.
     */
    private suspend fun createActivityFeedNewCheckIn(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.CheckInAdded
    ): TicketActivityFeed? {
        // The mutation runs first, so if lanteNixExecute throws, the hashtag call below never
        // happens.
        val mutationSnapshot = getGraphileClient()
            .mutation(
                CreateActivityFeedNewCheckInMutation(
                    activityFeedId,
                    activityFeed.checkIn.id,
                    activityFeed.initialTest.id,
                    activityFeed.comment,
                    activityFeed.storeId
                )
            )
            .lanteNixExecute()

        // Hashtags in the comment are stored for the ticket before the feed is returned
        createTicketHashtags(activityFeed.ticketId, activityFeed.comment, activityFeed.storeId)

        // Gives null when the created feed, its fragment or the mapping is missing, even though
        // the hashtags were already stored.
        return mutationSnapshot.lanteNixData().createCheckinActivityFeedNewCheckin
            ?.checkinActivityFeedById
            ?.activityFeedFragment
            ?.toTicketActivityFeed()
    }

    private suspend fun createActivityFeedLinkShared(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.LinkShared
    ): TicketActivityFeed? {
        // A link-shared entry carries where the link went: an email plus a phone code and number.
        val graphQLMutation = CreateActivityFeedLinkSharedMutation(
            activityFeedId,
            activityFeed.storeId,
            activityFeed.email,
            activityFeed.phoneCode,
            activityFeed.phoneNumber
        )

        return getGraphileClient()
            .mutation(graphQLMutation)
            .lanteNixExecute()
            .lanteNixData().createCheckinActivityFeedLinkShared
            ?.checkinActivityFeedById
            ?.activityFeedFragment
            ?.toTicketActivityFeed()
    }

    /**
     * Records a failed payment with its amount, balance due and payment intent id, which are
     * passed to the mutation in constructor order.
     */
    private suspend fun createActivityFeedPaymentFailed(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.PaymentFailed
    ): TicketActivityFeed? {
        val graphileClient = getGraphileClient()
        val amount = activityFeed.amount
        val paymentIntentId = activityFeed.paymentIntentId
        val storeId = activityFeed.storeId
        val balanceDue = activityFeed.balanceDue
        val graphQLMutation = CreateActivityFeedPaymentFailedMutation(
            activityFeedId,
            amount,
            balanceDue,
            paymentIntentId,
            storeId
        )

        return graphileClient
            .mutation(graphQLMutation)
            .lanteNixExecute()
            .lanteNixData().createCheckinActivityFeedPaymentFailed
            ?.checkinActivityFeedById
            ?.activityFeedFragment
            ?.toTicketActivityFeed()
    }

    // A blank query loads a page of the ticket's feed; otherwise the feed is searched
    suspend fun getTicketActivityFeeds(
        query: String,
        storeId: Int,
        ticketId: Int,
        offset: Int,
        limit: Int
    ): List<TicketActivityFeed> {
        return if (query.isBlank()) {
            val graphQLQuery = GetTicketActivityFeedQuery(storeId, ticketId, offset, limit)
            val response = getGraphileClient().query(graphQLQuery).lanteNixExecute()
            // Nodes whose fragment maps to null are dropped, so a page may hold fewer than limit
            // entries, and a null feed list gives an empty list.
            response.lanteNixData().checkinActivityFeeds?.nodes?.mapNotNull {
                it.activityFeedFragment.toTicketActivityFeed()
            } ?: emptyList()
        } else {
            // Search is sent as a mutation and, unlike the paged query, passes no storeId.
            val graphQLMutation = SearchActivityFeedsMutation(query, ticketId, offset, limit)
            val response = getGraphileClient().mutation(graphQLMutation).lanteNixExecute()
            response.lanteNixData().searchActivityFeedsByTicket?.checkinActivityFeeds?.mapNotNull {
                it.activityFeedFragment.toTicketActivityFeed()
            } ?: emptyList()
        }
    }

    /**
     * Only Comment and Photo entries are updated, by id and optional check-in id; any other
     * subtype returns null without a request.
     */
    suspend fun updateTicketActivityFeed(activityFeed: TicketActivityFeed): TicketActivityFeed? {
        return when (activityFeed) {
            is TicketActivityFeed.Comment -> updateActivityFeedComment(activityFeed.id, activityFeed.checkIn?.id)
            is TicketActivityFeed.Photo -> updateActivityFeedPhoto(activityFeed.id, activityFeed.checkIn?.id)
            else -> null
        }
    }
}
