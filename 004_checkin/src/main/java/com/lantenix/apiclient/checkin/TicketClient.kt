/*
 * Wraps GraphQL operations on store check-in tickets: creating a ticket, searching active and
 * archived tickets a page at a time, and fetching one ticket by id or by uuid. Each method builds
 * an Apollo query or mutation and runs it on the ApolloClient that GraphileApiClient returns at
 * the time of the call. The reply is unwrapped with lanteNixExecute and lanteNixData. Search and
 * lookup results go through toTicket, while the created ticket is built from the request values.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.apiclient.device.DeviceClient
import com.lantenix.client.model.checkin.CheckInTicket
import com.lantenix.client.model.checkin.CheckinPaymentStatus
import com.lantenix.client.model.checkin.CheckinTicketStatus
import com.lantenix.client.model.core.QueryResponse
import com.lantenix.service.graphql.CreateCheckinTicketMutation
import com.lantenix.service.graphql.GetCheckinTicketByUuidQuery
import com.lantenix.service.graphql.GetCheckinTicketQuery
import com.lantenix.service.graphql.SearchTicketsArchivedQuery
import com.lantenix.service.graphql.SearchTicketsQuery
import com.apollographql.apollo.ApolloClient
import kotlinx.datetime.Instant
import java.util.UUID

class TicketClient(private val graphileApiClient: GraphileApiClient) {

    private val deviceClient = DeviceClient(graphileApiClient)

    private fun getGraphileClient(): ApolloClient {
        return graphileApiClient.getGraphileClient()
    }

    /**
     * The dashed UUID form makes this a 12-character hex code, e.g. "1b4e28ba-2fa1" filters to
     * "1b4e28ba2fa1".
     */
    suspend fun createTicket(storeId: Int, taxes: Double?): CheckInTicket? {
        // Short alphanumeric code taken from the first 13 characters of a random UUID
        val uuid = UUID.randomUUID().toString()
            .substring(0, 13)
            .filter { it.isLetterOrDigit() }

        val mutation = CreateCheckinTicketMutation(
            storeId = storeId,
            uuid = uuid,
            taxes = taxes,
        )

        val response = getGraphileClient().mutation(mutation).lanteNixExecute().lanteNixData()

        // Both fields are read through null-safe calls, so a reply without the created ticket
        // gives null here rather than throwing.
        val id = response.createCheckinTicket?.checkinTicket?.id
        val ticketUUID = response.createCheckinTicket?.checkinTicket?.uuid

        // A missing id makes the method return null. A missing uuid becomes an empty string.
        // Status, payment status and archive flag are set here, not read from the reply.
        return id?.let {
            CheckInTicket(
                id = it,
                uuid = ticketUUID ?: "",
                storeId = storeId,
                status = CheckinTicketStatus.OPEN,
                paymentStatus = CheckinPaymentStatus.ORDER,
                taxes = taxes,
                isArchived = false,
            )
        }
    }

    /**
     * first becomes the page limit and offset the number of rows skipped, e.g. first=20, offset=40
     * asks for rows 41 to 60.
     */
    suspend fun getTicketsDashboard(
        storeId: Int,
        search: String,
        statuses: List<Int>,
        paymentStatuses: List<String>,
        since: Instant,
        until: Instant,
        first: Int,
        offset: Int,
    ): QueryResponse<CheckInTicket> {
        val query = SearchTicketsQuery(
            storeId = storeId,
            search = search,
            status = statuses,
            paymentStatus = paymentStatuses,
            createdOnAfter = since,
            createdOnBefore = until,
            offset = offset,
            limit = first,
        )

        val data = getGraphileClient().query(query).lanteNixExecute().lanteNixData()

        // A reply without searchTickets gives an empty page with a totalCount of 0, not null.
        return QueryResponse(
            results = data.searchTickets?.nodes?.map { toTicket(it.checkinTicketDashboardFragment) } ?: emptyList(),
            totalCount = data.searchTickets?.totalCount ?: 0,
        )
    }

    /**
     * Works like getTicketsDashboard but has no payment-status filter.
     */
    suspend fun getTicketsArchived(
        storeId: Int,
        search: String,
        statuses: List<Int>,
        since: Instant,
        until: Instant,
        first: Int,
        offset: Int,
    ): QueryResponse<CheckInTicket> {
        val query = SearchTicketsArchivedQuery(
            storeId = storeId,
            search = search,
            status = statuses,
            createdOnAfter = since,
            createdOnBefore = until,
            offset = offset,
            limit = first,
        )

        val data = getGraphileClient().query(query).lanteNixExecute().lanteNixData()

        // totalCount counts every match, not only this page, and falls back to 0.
        return QueryResponse(
            results = data.searchTicketsArchived?.nodes?.map { toTicket(it.checkinTicketDashboardFragment) }
                ?: emptyList(),
            totalCount = data.searchTicketsArchived?.totalCount ?: 0,
        )
    }

    suspend fun getTicket(id: Int): CheckInTicket? {
        val query = GetCheckinTicketQuery(id = id)

        val data = getGraphileClient().query(query).lanteNixExecute().lanteNixData()

        // Returns null when no ticket has this id.
        return data.checkinTicket?.checkinTicketFragment?.let {
            toTicket(it)
        }
    }

    suspend fun getTicketByUuid(uuid: String): CheckInTicket? {
        val query = GetCheckinTicketByUuidQuery(uuid = uuid)

        val data = getGraphileClient().query(query).lanteNixExecute().lanteNixData()

        // The uuid lookup returns a list, so only its first node is used and any further matches
        // are ignored.
        return data.checkinTickets?.nodes?.firstOrNull()?.checkinTicketFragment?.let {
            toTicket(it)
        }
    }

}
