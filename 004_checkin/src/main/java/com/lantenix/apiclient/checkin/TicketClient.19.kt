/*
 * Wraps one shared Apollo GraphQL client to read payments, invoiced inventory items, ticket status
 * details and check-ins by status, and to update one item's cost. Each method builds a generated
 * operation, runs it with lanteNixExecute, takes the payload from lanteNixData and maps the
 * generated fragment into a client model type. The methods share no state except the client and
 * can be called in any order. Methods that return lists give an empty list when the nodes field is
 * null, and single-item methods give null when any field in their chain is null.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.checkin.CheckInTicket
import com.lantenix.client.model.checkin.InventoryItem
import com.lantenix.client.model.checkin.PaymentDetail
import com.lantenix.client.model.checkin.TicketInventoryItem
import com.lantenix.service.graphql.GetCheckInsByStatusQuery
import com.lantenix.service.graphql.GetInvoicedCheckinInventoryItemsQuery
import com.lantenix.service.graphql.GetInvoicedCheckinTicketInventoryItemsQuery
import com.lantenix.service.graphql.GetPaymentDetailsQuery
import com.lantenix.service.graphql.GetTicketStatusAutomationQuery
import com.lantenix.service.graphql.UpdateCheckinTicketInventoryItemCostMutation
import com.apollographql.apollo.ApolloClient
import kotlinx.datetime.Instant

/**
 * The ApolloClient passed in here is the only field, and no method caches or keeps results between
 * calls.
 */
class TicketClient(val graphileClient: ApolloClient) {

    // ── Payments ──────────────────────────────────────────────

    /**
     * Get payment details within a date range with pagination.
     */
    suspend fun getPaymentsDetail(
        storeId: Int,
        startDate: Instant,
        endDate: Instant,
        offset: Int,
        first: Int
    ): List<PaymentDetail> {
        // The range and paging values go into the query unchanged, so the caller must work out
        // each page's offset, for example offset 100 with first 50 for the third page of 50.
        val response = graphileClient.query(
            GetPaymentDetailsQuery(
                storeId = storeId,
                startDate = startDate,
                endDate = endDate,
                offset = offset,
                first = first
            )
        ).lanteNixExecute()

        // A null nodes field returns an empty list, so callers cannot tell a missing connection
        // from an empty page.
        val nodes = response.lanteNixData().getPaymentDetails?.nodes ?: return emptyList()
        return nodes.map { it.paymentDetailFragment.toPaymentDetail() }
    }

    // ── Inventory (Graphile endpoint) ──────────────────────────

    /**
     * Get ticket inventory items that are associated with an invoiced check-in (Graphile endpoint).
     */
    suspend fun getInvoicedCheckinTicketInventoryItems(): List<TicketInventoryItem> {
        val response = graphileClient.query(
            GetInvoicedCheckinTicketInventoryItemsQuery()
        ).lanteNixExecute()

        val nodes = response.lanteNixData()
            .getInvoicedCheckinTicketInventoryItems?.nodes ?: return emptyList()
        // Each node is mapped through its fragment, so the result is in the same order and has the
        // same length as the nodes the server returned.
        return nodes.map { it.checkinTicketInventoryItemFragment.toTicketInventoryItem() }
    }

    /**
     * Get ad inventory items that are associated with an invoiced check-in (Graphile endpoint).
     */
    suspend fun getInvoicedCheckinInventoryItems(): List<InventoryItem> {
        val response = graphileClient.query(
            GetInvoicedCheckinInventoryItemsQuery()
        ).lanteNixExecute()

        val nodes = response.lanteNixData()
            .getInvoicedCheckinInventoryItems?.nodes ?: return emptyList()
        return nodes.map { it.checkinInventoryItemFragment.toInventoryItem() }
    }

    /**
     * Update the cost of a check-in ticket inventory item (Graphile endpoint).
     */
    suspend fun updateCheckinTicketInventoryItemCost(
        id: Int,
        cost: Double
    ): TicketInventoryItem? {
        // Uses mutation rather than query and passes id and cost by position, so the order of the
        // arguments must match the generated constructor.
        val response = graphileClient.mutation(
            UpdateCheckinTicketInventoryItemCostMutation(id, cost)
        ).lanteNixExecute()

        // Returns null if the mutation payload, the updated item or its fragment is absent, rather
        // than throwing.
        return response.lanteNixData()
            .updateCheckinTicketInventoryItem
            ?.checkinTicketInventoryItem
            ?.checkinTicketInventoryItemFragment
            ?.toTicketInventoryItem()
    }

    // ── Ticket status notification (Graphile endpoint) ─────────

    /**
     * Get a check-in ticket with its status notification details (Graphile endpoint).
     */
    suspend fun getTicketStatusNotification(ticketId: Int): CheckInTicket? {
        val response = graphileClient.query(
            GetTicketStatusAutomationQuery(ticketId = ticketId)
        ).lanteNixExecute()

        // A null checkinTicket, for example when no ticket has the given id, makes this return
        // null.
        return response.lanteNixData()
            .checkinTicket
            ?.checkInTicketStatusNotificationFragment
            ?.toTicket()
    }

    // ── Check-ins by status (Graphile endpoint) ────────────────

    /**
     * Fetch check-ins with the given statuses, with status details (Graphile endpoint).
     */
    suspend fun getCheckInsByStatus(statusIds: List<Int>, offset: Int, limit: Int): List<CheckIn> {
        // The statusIds list is passed through as given, with no check on whether it is empty.
        val response = graphileClient.query(
            GetCheckInsByStatusQuery(statusIds, offset, limit)
        ).lanteNixExecute()

        val nodes = response.lanteNixData().checkinCheckins?.nodes ?: return emptyList()
        return nodes.map { it.checkInStatusNotificationFragment.toCheckIn() }
    }
}
