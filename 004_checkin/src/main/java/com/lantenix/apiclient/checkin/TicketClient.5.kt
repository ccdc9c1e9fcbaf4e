/*
 * Wraps GraphQL operations on check-ins and tickets in suspend functions that return client model
 * objects. Each call builds an operation and sends it through graphileClient, then runs
 * lanteNixExecute. Reads also take lanteNixData and map the result. A missing list comes back as
 * an empty list, and a missing single record comes back as null. Searches are sent as mutations;
 * only getCheckIn uses a query. The update and create calls execute and return nothing.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.checkin.CheckInTicket
import com.lantenix.client.model.checkin.toClientSide
import com.lantenix.client.model.device.toClientSide
import com.lantenix.service.graphql.CreateCheckinStatusNotificationMutation
import com.lantenix.service.graphql.GetCheckInQuery
import com.lantenix.service.graphql.GetCheckinsByTicketMutation
import com.lantenix.service.graphql.GetCheckinsMissingNotificationsMutation
import com.lantenix.service.graphql.GetTicketsByCheckinStatusMutation
import com.lantenix.service.graphql.UpdateCheckinEmailNotificationDateMutation
import com.lantenix.service.graphql.UpdateCheckinSmsNotificationDateMutation
import kotlinx.datetime.Instant

class TicketClient {
    /**
     * The query text is lowercased before sending, and offset and limit pass through unchanged for
     * paging. A null result field or a null checkinCheckins gives an empty list, not an error.
     */
    suspend fun searchAllCheckinsByTicket(
        query: String, ticketId: Int, storeId: Int, limit: Int, offset: Int
    ): List<CheckIn> = graphileClient.mutation(
        GetCheckinsByTicketMutation(
            query = query.lowercase(), ticketId = ticketId, storeId = storeId, offset = offset, limit = limit
        )
    ).lanteNixExecute().lanteNixData().searchCheckinsByTicket
        ?.checkinCheckins
        ?.map {
            toCheckIn(it.checkinFragment)
        } ?: emptyList()

    suspend fun getTicketByCheckinStatus(statusIds: List<Int>): List<CheckInTicket> {
        // Builds each CheckInTicket directly from the response. Its check-ins come from the nodes
        // connection and are built field by field rather than through toCheckIn. Every ticket
        // starts with editing set to false.
        return graphileClient.mutation(GetTicketsByCheckinStatusMutation(statusIds))
            .lanteNixExecute().lanteNixData().searchTicketsByCheckinStatus?.checkinTickets?.map { ticket ->
                CheckInTicket(
                    id = ticket.id,
                    uuid = ticket.uuid,
                    storeId = ticket.storeId,
                    checkInStatus = ticket.status.toClientSide(),
                    paymentStatus = ticket.paymentStatus.toClientSide(),
                    checkIns = ticket.checkinCheckinsByTicketId.nodes.map {
                        CheckIn(
                            id = it.id,
                            uuid = it.uuid,
                            storeId = it.storeId,
                            ticketId = it.ticketId,
                            deviceType = it.deviceType.toClientSide(),
                            testType = it.testType.toClientSide(),
                            status = it.status
                        )
                    },
                    editing = false
                )
            } ?: emptyList()
    }

    suspend fun getCheckinsMissingNotificationByStatusIds(statusIds: List<Int>): List<CheckIn> {
        return graphileClient.mutation(GetCheckinsMissingNotificationsMutation(statusIds))
            .lanteNixExecute().lanteNixData().searchCheckinsMissingNotification?.checkinCheckins?.map {
                // Maps the notification fragment, while the other check-in lists map
                // checkinFragment.
                toCheckIn(it.checkInStatusNotificationFragment)
            } ?: emptyList()
    }

    /**
     * A null nextDate is passed to the mutation as it is, and the response data is never read.
     */
    suspend fun updateCheckinSmsNotificationDate(checkinId: Int, nextDate: Instant?) {
        graphileClient.mutation(UpdateCheckinSmsNotificationDateMutation(checkinId, nextDate))
            .lanteNixExecute()
    }

    suspend fun updateCheckinEmailNotificationDate(checkinId: Int, nextDate: Instant?) {
        graphileClient.mutation(UpdateCheckinEmailNotificationDateMutation(checkinId, nextDate))
            .lanteNixExecute()
    }

    /**
     * Returns null when either the record or its fragment is absent.
     */
    suspend fun getCheckIn(id: Int): CheckIn? =
        graphileClient.query(GetCheckInQuery(id)).lanteNixExecute()
            .lanteNixData().checkinCheckin?.checkinFragment?.let { toCheckIn(it) }

    /**
     * Both dates default to null, so a caller can set only the SMS date or only the email date.
     */
    suspend fun createCheckinNotificationDate(checkinId: Int, nextSmsDate: Instant? = null, nextEmailDate: Instant? = null) {
        graphileClient.mutation(CreateCheckinStatusNotificationMutation(checkinId, nextSmsDate, nextEmailDate))
            .lanteNixExecute()
    }
}
