/*
 * Wraps ticket and check-in GraphQL operations as suspend calls that return client model objects.
 * Every method builds an operation, sends it through getGraphileClient(), runs lanteNixExecute()
 * and lanteNixData(), then walks the nullable response fields down to a fragment and converts it.
 * Single-record mutations yield null when any field on that path is missing. List queries yield an
 * empty list instead. No state is kept between calls.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.checkin.CheckInFile
import com.lantenix.client.model.checkin.TicketActivityFeed
import com.lantenix.client.model.checkin.TicketInventoryItem
import com.lantenix.service.graphql.GetCheckinRepairsQuery
import com.lantenix.service.graphql.GetTicketCheckinsQuery
import com.lantenix.service.graphql.GetTicketRepairsQuery
import com.lantenix.service.graphql.UpdateActivityFeedCommentMutation
import com.lantenix.service.graphql.UpdateActivityFeedPhotosMutation
import com.lantenix.service.graphql.UpdateFileActivityFeedMutation

/**
 * Holds no fields, so its methods can be called in any order and concurrently.
 */
class TicketClient {
    /**
     * The nullable checkinId is passed to the mutation as is. The feed entry comes back only if
     * both the payload and checkinActivityFeedById are present.
     */
    private suspend fun updateActivityFeedComment(activityFeedId: Int, checkinId: Int?): TicketActivityFeed? =
        getGraphileClient().mutation(
            UpdateActivityFeedCommentMutation(
                activityFeedId = activityFeedId,
                checkinId = checkinId)
        )
            .lanteNixExecute().lanteNixData().updateCheckinActivityFeedComment?.checkinActivityFeedById?.activityFeedFragment
            ?.toTicketActivityFeed()

    /**
     * Same path as the comment mutation, but the result is read from
     * updateCheckinActivityFeedPhoto.
     */
    private suspend fun updateActivityFeedPhoto(activityFeedId: Int, checkinId: Int?): TicketActivityFeed? =
        getGraphileClient().mutation(
            UpdateActivityFeedPhotosMutation(
                activityFeedId = activityFeedId,
                checkinId = checkinId)
        )
            .lanteNixExecute().lanteNixData().updateCheckinActivityFeedPhoto?.checkinActivityFeedById?.activityFeedFragment
            ?.toTicketActivityFeed()

    /**
     * Links a check-in file to an activity feed entry and returns the updated file.
     */
    suspend fun updateActivityFeedFile(checkinFileId: Int, activityFeedId: Int): CheckInFile? =
        getGraphileClient().mutation(
            UpdateFileActivityFeedMutation(
                checkinFileId = checkinFileId,
                activityFeedId = activityFeedId)
        )
            .lanteNixExecute().lanteNixData().updateCheckinFile?.checkinFile?.checkinFileFragment
            ?.toCheckInFile()

    /**
     * offset and limit are forwarded unchanged for paging; for example, offset 20 with limit 10
     * asks for the third page of ten.
     */
    suspend fun getCheckinRepairs(checkinId: Int, offset: Int, limit: Int): List<TicketInventoryItem> =
        getGraphileClient().query(
            GetCheckinRepairsQuery(
                checkinId = checkinId,
                offset = offset,
                limit = limit)
        ).lanteNixExecute().lanteNixData().checkinTicketInventoryItems?.nodes
            ?.map { it.checkinTicketInventoryItemFragment.toTicketInventoryItem() }
            ?: emptyList()

    /**
     * Reads the same checkinTicketInventoryItems field as the check-in query, but filtered by
     * ticket.
     */
    suspend fun getTicketRepairs(ticketId: Int, offset: Int, limit: Int): List<TicketInventoryItem> =
        getGraphileClient().query(
            GetTicketRepairsQuery(
                ticketId = ticketId,
                offset = offset,
                limit = limit)
        ).lanteNixExecute().lanteNixData().checkinTicketInventoryItems?.nodes
            ?.map { it.checkinTicketInventoryItemFragment.toTicketInventoryItem() }
            ?: emptyList()

    /**
     * Each node is converted from its checkinLastTestFragment.
     */
    suspend fun getTicketCheckins(ticketId: Int, offset: Int, limit: Int): List<CheckIn> =
        getGraphileClient().query(
            GetTicketCheckinsQuery(
                ticketId = ticketId,
                offset = offset,
                limit = limit)
        ).lanteNixExecute().lanteNixData().checkinCheckins?.nodes
            ?.map { it.checkinLastTestFragment.toCheckIn() }
            ?: emptyList()

}
