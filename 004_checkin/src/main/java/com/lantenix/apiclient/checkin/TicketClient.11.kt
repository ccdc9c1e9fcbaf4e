/*
 * Suspending GraphQL calls that create, page through and count check-in ticket hashtags, and that
 * create or update check-in tickets. Each public method builds one query or mutation and sends it
 * with getGraphileClient, then runs lanteNixExecute and lanteNixData. It then walks the nullable
 * result fields and turns missing data into null, an empty list or zero. createTicketHashtags
 * splits a comment into words and sends createTicketHashtag once for each word that starts with
 * '#', waiting for each call in turn. The class keeps no state between calls.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckInTicket
import com.lantenix.client.model.checkin.CheckInTicketHashtag
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.service.graphql.CreateOrUpdateTicketMutation
import com.lantenix.service.graphql.CreateTicketHashtagMutation
import com.lantenix.service.graphql.GetTicketHashtagsQuery
import com.lantenix.service.graphql.GetTotalHashtagsQuery
import com.lantenix.service.graphql.UpdateCheckinTicketMutation
import kotlinx.datetime.Clock

// Suspending GraphQL calls that create and read check-in ticket hashtags,
// and that create or update check-in tickets.
class TicketClient {
    /**
     * Returns the first hashtag in the insert result, converted with toTicketHashtag, or null if
     * any level of the result is missing.
     */
    suspend fun createTicketHashtag(ticketId: Int, hashtag: String, storeId: Int): CheckInTicketHashtag? =
        getGraphileClient().mutation(
            CreateTicketHashtagMutation(
                checkinTicketId = ticketId,
                hashtag = hashtag,
                storeId = storeId
            )
        ).lanteNixExecute().lanteNixData().insertCheckinTicketHashtags?.checkinTicketHashtags?.firstOrNull()?.ticketHashtagFragment?.toTicketHashtag()

    /**
     * Absent data gives an empty list, the same as a page with no hashtags.
     */
    suspend fun getTicketHashtags(ticketId: Int, offset: Int, limit: Int): List<CheckInTicketHashtag> =
        getGraphileClient().query(
            GetTicketHashtagsQuery(ticketId = ticketId, offSet = offset, limit = limit)
        ).lanteNixExecute().lanteNixData().checkinTicketHashtags?.nodes?.map { hashtag -> hashtag.ticketHashtagFragment.toTicketHashtag() }
            ?: emptyList()

    /**
     * Counts all hashtags of the ticket, regardless of paging; missing data gives 0.
     */
    suspend fun getTotalHashtags(ticketId: Int): Int =
        getGraphileClient().query(
            GetTotalHashtagsQuery(ticketId = ticketId)
        ).lanteNixExecute().lanteNixData().checkinTicketHashtags?.totalCount ?: 0

    // Creates a ticket hashtag for every space-separated word of the comment that starts with '#'.
    private suspend fun createTicketHashtags(ticketId: Int, comment: String, storeId: Int) {
        // Splits on single spaces only, so newlines stay inside words: "hi #a\n#b" gives ["hi",
        // "#a\n#b"].
        val words = comment.split(" ")
        for (word in words) {
            // Skipping blank words means the trimmed word below always has at least one character
            // for substring.
            if (word.isNotBlank()) {
                val hash = word.trim().substring(0, 1)
                if (hash == "#") {
                    // The stored hashtag stops at the first newline, so "#a\n#b" sends only "#a";
                    // the returned value is discarded.
                    createTicketHashtag(
                        ticketId = ticketId,
                        hashtag = word.split("\n").first(),
                        storeId = storeId
                    )
                }
            }
        }
    }

    /**
     * Status is sent as the enum name, and a null createdOn becomes the current instant.
     */
    suspend fun createOrUpdateTicket(checkInTicket: CheckInTicket): Int? =
        getGraphileClient().mutation(
            CreateOrUpdateTicketMutation(
                storeId = checkInTicket.storeId,
                uuid = checkInTicket.uuid,
                customerId = checkInTicket.customerId,
                status = checkInTicket.status.name,
                taxes = checkInTicket.taxes,
                createdOn = checkInTicket.createdOn ?: Clock.System.now()
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateTicket?.checkinTickets?.firstOrNull()?.id

    /**
     * Unlike createOrUpdateTicket, this targets the ticket by id and converts status with
     * toGraphQl.
     */
    suspend fun updateCheckinTicket(checkInTicket: CheckInTicket): Int? =
        getGraphileClient().mutation(
            UpdateCheckinTicketMutation(
                id = checkInTicket.id,
                status = checkInTicket.status.toGraphQl(),
                customerId = checkInTicket.customerId,
                taxes = checkInTicket.taxes
            )
        ).lanteNixExecute().lanteNixData().updateCheckinTicket?.checkinTicket?.id
}
