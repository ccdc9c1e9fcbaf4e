/*
 * Sends GraphQL mutations and queries for ticket contacts, ticket inventory items and ticket
 * payments through graphileClient. Each response is unwrapped by lanteNixExecute and then
 * lanteNixData before the generated fragments are mapped into client model types. The methods
 * share no state beyond graphileClient and need no particular call order.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.TicketContact
import com.lantenix.client.model.checkin.TicketInventoryItem
import com.lantenix.client.model.checkin.TicketTransactionItem
import com.lantenix.service.graphql.CreateOrUpdateTicketContactMutation
import com.lantenix.service.graphql.DeleteCheckinTicketContactMutation
import com.lantenix.service.graphql.GetAllTicketPaymentsQuery
import com.lantenix.service.graphql.GetInventoryItemsByTicketQuery
import com.lantenix.service.graphql.GetTicketPaymentsQuery
import com.lantenix.service.graphql.InsertOrUpdateTicketInventoryItemMutation

// Suspending GraphQL calls that create or update a ticket contact, delete a ticket contact,
// read a ticket's inventory items and transaction items, and create or update a ticket
// inventory item.
class TicketClient internal constructor(
) {

    /**
     * Of the contacts in the response, only the first is returned. The result is null when the
     * mutation result or its contact list is absent, or when that list is empty.
     */
    suspend fun createOrUpdateContact(contact: TicketContact): TicketContact? {
        return graphileClient.mutation(CreateOrUpdateTicketContactMutation(
                contact.storeId,
                contact.ticketId,
                contact.name,
                contact.phoneCode,
                contact.phoneNumber
            ))
        .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateTicketContact
            ?.let { tc ->
                tc.checkinTicketContacts?.map { contact ->
                    contact.checkinTicketContactFragment.toContact()
                }?.firstOrNull()
            }
    }

    /**
     * The unwrapped data is not used. The call matters only for its effect and for whatever
     * lanteNixExecute and lanteNixData do with the response.
     */
    suspend fun deleteCheckInTicketContact(id: Int) {
        graphileClient.mutation(DeleteCheckinTicketContactMutation(id))
            .lanteNixExecute()
            .lanteNixData()
    }

    suspend fun getInventoryItemsByTicket(ticketId: Int, offset: Int, limit: Int): List<TicketInventoryItem> {
        val result = graphileClient.query(GetInventoryItemsByTicketQuery(ticketId, offset, limit)).lanteNixExecute()
        // The !! throws NullPointerException when the response has no checkinTicketInventoryItems.
        // The payment methods below fall back to an empty list instead.
        val items = result.lanteNixData().checkinTicketInventoryItems!!
        return items.nodes.map { it.checkinTicketInventoryItemFragment.toTicketInventoryItem() }
    }

    /**
     * Gets a page of transaction items (payments) for a ticket; all of the ticket's payments
     * are read as well to tell which of them can still be refunded.
     */
    suspend fun getTransactionItemsByTicket(ticketId: Int, offset: Int, limit: Int): List<TicketTransactionItem> {
        // The two queries run one after the other: first the requested page, then every payment on
        // the ticket.
        val result = graphileClient.query(GetTicketPaymentsQuery(ticketId, offset, limit)).lanteNixExecute()
        val result1 = graphileClient.query(GetAllTicketPaymentsQuery(ticketId)).lanteNixExecute()
        // Nodes with no payment fragment are dropped. An absent relationship list becomes empty,
        // so the refund check below then sees no payments to compare against.
        val allPayments = result1.lanteNixData().checkinTicketPaymentRelationships?.nodes?.mapNotNull {node ->
            node.payment?.ticketPaymentFragment?.let {frag -> frag.toTicketPayment() }
        } ?: listOf()
        // Each payment on the page is checked against allPayments, which covers the whole ticket
        // and not just this page. A missing relationship list gives an empty result.
        return result.lanteNixData().checkinTicketPaymentRelationships?.nodes?.mapNotNull { node ->
            node.payment?.ticketPaymentFragment?.let {frag -> frag.toTicketPaymentWithRefundAvailable(allPayments) }
        } ?: listOf()
    }

    /**
     * Returns the integer the mutation reports, or 0 when it is absent. A result of 0 therefore
     * looks the same whether the mutation returned no value or returned 0.
     */
    suspend fun createOrUpdateTicketInventoryItem(item: TicketInventoryItem): Int {
        return graphileClient.mutation(
            InsertOrUpdateTicketInventoryItemMutation(
                item.id,
                item.ticketId,
                item.description,
                item.quantity,
                item.unitCost,
                item.unitPrice,
                item.includeTax,
                item.inventoryItemId,
                item.storeId,
                item.checkinId
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateCheckinTicketInventoryItems?.integer ?: 0
    }
}
