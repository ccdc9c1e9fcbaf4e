/*
 * Wraps ticket-related GraphQL queries and mutations, each sent through graphileClient, run with
 * lanteNixExecute and then unwrapped with lanteNixData into check-in model objects. The class
 * holds no state of its own, so each suspend call stands alone and calls may come in any order.
 * Reads walk optional nodes lists and convert the first node, or every node, with toCheckInFile or
 * toTicketInventoryItem; a missing path gives null or an empty list.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckInFile
import com.lantenix.client.model.checkin.CheckinTicketStatus
import com.lantenix.client.model.checkin.TicketInventoryItem
import com.lantenix.client.model.checkin.TicketRepairsTotal
import com.lantenix.service.graphql.CreateCheckinFileMutation
import com.lantenix.service.graphql.DeleteTicketPhotoFileMutation
import com.lantenix.service.graphql.GetLastTicketFileQuery
import com.lantenix.service.graphql.GetLastTicketInventoryItemQuery
import com.lantenix.service.graphql.GetTicketInventoryItemsQuery
import com.lantenix.service.graphql.GetTicketTotalsQuery
import com.lantenix.service.graphql.UpdateTicketsStatusMutation

class TicketClient {
    /**
     * Returns null when the response has no checkinFiles, no nodes or an empty node list.
     * Otherwise only the first node is converted, so which file counts as last depends on the
     * order the query returns.
     */
    suspend fun getLastTicketFile(): CheckInFile? {
        val fileListResponse = graphileClient.query(GetLastTicketFileQuery()).lanteNixExecute()

        return fileListResponse
            .lanteNixData()
            .checkinFiles
            ?.nodes
            ?.firstOrNull()
            ?.checkinFileFragment
            ?.let { toCheckInFile(it) }
    }

    /**
     * Follows the same path as getLastTicketFile but over inventory items, and gives null when the
     * node list is absent or empty.
     */
    suspend fun getLastTicketRepair(): TicketInventoryItem? {
        val fileListResponse =
            graphileClient.query(GetLastTicketInventoryItemQuery()).lanteNixExecute()

        return fileListResponse
            .lanteNixData()
            .checkinTicketInventoryItems
            ?.nodes
            ?.firstOrNull()
            ?.checkinTicketInventoryItemFragment
            ?.let { toTicketInventoryItem(it) }
    }

    /**
     * limit and offset go to the query unchanged for paging; for example, limit 20 with offset 40
     * asks for the third page of 20. A missing batch or nodes list becomes an empty list, so "no
     * data" and "no rows" look the same to callers.
     */
    suspend fun getTicketInventoryItems(limit: Int, offset: Int): List<TicketInventoryItem> {
        val fileListResponse =
            graphileClient
                .query(
                    GetTicketInventoryItemsQuery(limit, offset)
                ).lanteNixExecute()

        return fileListResponse
            .lanteNixData()
            .getCheckinTicketInventoryItemsBatch
            ?.nodes
            ?.map { toTicketInventoryItem(it.checkinTicketInventoryItemFragment) }
            ?: emptyList()
    }

    suspend fun getTicketTotals(ticketId: Int): TicketRepairsTotal {
        val response = graphileClient.query(GetTicketTotalsQuery(ticketId)).lanteNixExecute()

        val itemInventoryResult =
            response.lanteNixData().checkinGetTicketTotals?.nodes?.firstOrNull()
        return if (itemInventoryResult != null) {
            TicketRepairsTotal(
                subtotal = itemInventoryResult.subtotal!!.toDouble(),
                discountTotal = itemInventoryResult.discountTotal!!.toDouble(),
                taxTotal = itemInventoryResult.taxTotal!!.toDouble(),
                total = itemInventoryResult.total!!.toDouble()
            )
        } else {
            // When the ticket has no totals row, all four totals come back as zero rather than
            // null.
            TicketRepairsTotal(0.0, 0.0, 0.0, 0.0)
        }
    }

    /**
     * activityFeedId may be null and is forwarded as it is. Returns null when the mutation payload
     * carries no created file fragment.
     */
    suspend fun createTicketFile(
        storeId: Int,
        fileName: String,
        fileUrl: String,
        activityFeedId: Int?,
    ): CheckInFile? {
        val response =
            graphileClient
                .mutation(
                    CreateCheckinFileMutation(
                        storeId,
                        fileName,
                        fileUrl,
                        activityFeedId,
                    )
                ).lanteNixExecute()

        return response
            .lanteNixData()
            .createCheckinFile
            ?.checkinFile
            ?.checkinFileFragment
            ?.let {
                toCheckInFile(it)
            }
    }

    /**
     * The status is sent by its enum constant name, so renaming a CheckinTicketStatus constant
     * changes the string sent. All ids go in a single mutation.
     */
    suspend fun updateTicketsStatus(
        ids: List<Int>,
        status: CheckinTicketStatus,
    ) {
        val response =
            graphileClient
                .mutation(
                    UpdateTicketsStatusMutation(
                        ids = ids,
                        status = status.name,
                    )
                ).lanteNixExecute()

        response.lanteNixData().updateTicketsStatus?.clientMutationId
    }

    /**
     * Only the request is executed; nothing from the response is read or returned.
     */
    suspend fun deleteTicketPhotoFile(id: Int) {
        graphileClient.mutation(DeleteTicketPhotoFileMutation(id)).lanteNixExecute()
    }
}
