/*
 * Wraps GraphQL check-in operations for tickets, inventory items and payments. Each method builds
 * one query or mutation, sends it through getGraphileClient(), runs lanteNixExecute(), unwraps
 * the result with lanteNixData() and maps the generated fragment types to client models. The
 * class keeps no state of its own, so calls are independent and can be made in any order.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckInTicket
import com.lantenix.client.model.checkin.InventoryItem
import com.lantenix.client.model.checkin.TicketInventoryItem
import com.lantenix.service.graphql.CancelTicketMutation
import com.lantenix.service.graphql.CreateCashPaymentMutation
import com.lantenix.service.graphql.CreateCheckinTicketPaymentRelationshipMutation
import com.lantenix.service.graphql.GetCheckinInventoryItemsBatchQuery
import com.lantenix.service.graphql.GetTicketInventoryItemsBatchQuery
import com.lantenix.service.graphql.GetTicketsBatchQuery
import com.lantenix.service.graphql.UpdateInventoryItemsBulkMutation

class TicketClient {


    // Mutations
    suspend fun cancelTicketInvoice(ticketId: Int): Boolean {
        val response = getGraphileClient().mutation(CancelTicketMutation(ticketId)).lanteNixExecute()
        // The comparison with true turns a missing result or a null boolean into false, so callers
        // only get true when the server explicitly returned it.
        return response.lanteNixData().checkinCancelInvoice?.boolean == true
    }

    // Batch reports
    suspend fun getTicketsBatch(limit: Int, offset: Int): List<CheckInTicket> {
        // limit and offset go into the query unchanged, so with limit 100 and offset 200 the
        // request asks for the page after the first 200 rows.
        val response = getGraphileClient().query(GetTicketsBatchQuery(limit, offset)).lanteNixExecute()
        // A null nodes list yields an empty list, so a missing result looks the same to the caller
        // as an empty page.
        return response.lanteNixData().searchTicketsBatch?.nodes?.map { it.checkinTicketFragment.toTicket() } ?: emptyList()
    }

    suspend fun getTicketInventoryItemsBatch(limit: Int, offset: Int): List<TicketInventoryItem> {
        val response = getGraphileClient().query(GetTicketInventoryItemsBatchQuery(limit, offset)).lanteNixExecute()
        return response.lanteNixData().searchTicketInventoryItemsBatch?.nodes?.map { it.checkinTicketInventoryItemFragment.toTicketInventoryItem() } ?: emptyList()
    }

    // Get all InventoryItems in batches
    suspend fun getCheckinInventoryItemsBatch(limit: Int, offset: Int): List<InventoryItem> {
        val response = getGraphileClient().query(GetCheckinInventoryItemsBatchQuery(limit, offset)).lanteNixExecute()
        return response.lanteNixData().searchCheckinInventoryItemsBatch?.nodes?.map {
            it.checkinInventoryItemFragment.toInventoryItem()
        } ?: emptyList()
    }

    // Update inventory items in bulk
    suspend fun updateInventoryItemsBulk(inventoryItemsJson: String) {
        // The JSON string is passed through as is, and the result is only printed, so callers get
        // no status back.
        val res = getGraphileClient().mutation(UpdateInventoryItemsBulkMutation(inventoryItemsJson)).lanteNixExecute()
        println(res.lanteNixData())
    }

    // Create a Payment
    suspend fun createCheckinTicketPaymentRelationship(storeId: Int, ticketId: Int, paymentId: Int): Int? {
        val response = getGraphileClient().mutation(
            CreateCheckinTicketPaymentRelationshipMutation(
                paymentId = paymentId,
                storeId = storeId,
                ticketId = ticketId
            )
        ).lanteNixExecute()
        // Returns the paymentId of the created relationship, or null if any level of the result is
        // missing.
        return response.lanteNixData().createCheckinTicketPaymentRelationship?.checkinTicketPaymentRelationship?.paymentId
    }

    suspend fun createCashPayment(userId: String, storeId: Int, ticketId: Int, paymentId: Int, amount: Double): Boolean {
        val response = getGraphileClient().mutation(
            CreateCashPaymentMutation(
                amount = amount,
                paymentId = paymentId,
                storeId = storeId,
                ticketId = ticketId,
                userId = userId
            )
        ).lanteNixExecute()
        // The comparison with true turns a missing or null result into false.
        return response.lanteNixData().createCashPayment?.boolean == true
    }


}
