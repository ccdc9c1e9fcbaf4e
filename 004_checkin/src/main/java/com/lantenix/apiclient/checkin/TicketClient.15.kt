/*
 * Wraps the check-in and ticket GraphQL queries and mutations, turning generated response types
 * into client model objects. Each method builds an operation, sends it through graphileClient,
 * then passes the response through lanteNixExecute and lanteNixData. It then walks nullable
 * fields down to the nodes or result field it needs. List results fall back to an empty list, and
 * boolean results treat a missing value as false. No state is kept between calls, so they can be
 * made in any order.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.checkin.CheckInTicket
import com.lantenix.client.model.checkin.CheckinDiscountTypes
import com.lantenix.client.model.checkin.CheckinTicketStatus
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.device.toClientSide
import com.lantenix.service.graphql.ConvertTicketInvoiceToOrderMutation
import com.lantenix.service.graphql.ConvertTicketOrderToInvoiceMutation
import com.lantenix.service.graphql.GetCheckinsByStatusBulkQuery
import com.lantenix.service.graphql.GetCheckinsQuery
import com.lantenix.service.graphql.GetTicketsByStatusQuery
import com.lantenix.service.graphql.UpdateCheckinStatusBulkMutation
import com.lantenix.service.graphql.UpdateCheckinTicketDiscountMutation
import com.lantenix.service.graphql.type.DeviceTestTypes

@Suppress("MagicNumber")
class TicketClient {

    /**
     * Pages through check-ins by limit and offset. A null batch or null nodes gives an empty list,
     * and each node is built from its checkinFragment.
     */
    suspend fun getCheckins(
        limit: Int,
        offset: Int,
    ): List<CheckIn> = graphileClient
        .query(GetCheckinsQuery(limit, offset))
        .lanteNixExecute()
        .lanteNixData()
        .getCheckinsBatch
        ?.nodes
        ?.map { toCheckIn(it.checkinFragment) }
        .orEmpty()

    /**
     * Only id, storeId and status come from the response. The other fields get fixed values: an
     * empty token, branch 0, OTHER device and the IOS test type. Callers should rely only on the
     * three real fields.
     */
    suspend fun getCheckinIdsByStatus(ids: List<Int>): List<CheckIn> = graphileClient
        .query(GetCheckinsByStatusBulkQuery(ids))
        .lanteNixExecute()
        .lanteNixData()
        .searchCheckinsByStatusBulk
        ?.nodes
        ?.map { checkInNode ->
            CheckIn(
                id = checkInNode.id,
                token = "",
                storeId = checkInNode.storeId,
                branchId = 0,
                device = DeviceTypes.OTHER,
                deviceTest = DeviceTestTypes.IOS.toClientSide(),
                status = checkInNode.status,
            )
        }.orEmpty()

    /**
     * The data string goes into the mutation unchanged. The clientMutationId read at the end is
     * discarded, so the function returns Unit.
     */
    suspend fun updateCheckinStatusBulk(data: String) {
        graphileClient
            .mutation(UpdateCheckinStatusBulkMutation(data))
            .lanteNixExecute()
            .lanteNixData()
            .updateCheckinStatusBulk
            ?.clientMutationId
    }

    /**
     * The query takes offset before limit, the reverse of this method's parameter order.
     */
    suspend fun getTicketsByStatus(
        status: CheckinTicketStatus,
        limit: Int,
        offset: Int,
    ): List<CheckInTicket> = graphileClient
        .query(
            GetTicketsByStatusQuery(status.toGraphQl(), offset, limit),
        ).lanteNixExecute()
        .lanteNixData()
        .checkinTickets
        ?.nodes
        ?.map { node -> toTicket(node.checkinTicketFragment) }
        .orEmpty()

    /**
     * A null discount is passed through to the mutation. The result is null when the update or its
     * ticket is missing. The ticket is built from the dashboard fragment, not the fragment that
     * getTicketsByStatus uses.
     */
    suspend fun updateCheckinTicketDiscount(
        id: Int,
        discountType: CheckinDiscountTypes,
        discount: Double?,
    ): CheckInTicket? = graphileClient
        .mutation(UpdateCheckinTicketDiscountMutation(id, discountType.toGraphQl(), discount))
        .lanteNixExecute()
        .lanteNixData()
        .updateCheckinTicket
        ?.checkinTicket
        ?.checkinTicketDashboardFragment
        ?.let { dashboard -> toTicket(dashboard) }

    /**
     * The == true check turns a null result into false, so false covers both a false result and no
     * result.
     */
    suspend fun convertTicketOrderToInvoice(
        storeId: Int,
        ticketId: Int,
    ): Boolean = graphileClient
        .mutation(ConvertTicketOrderToInvoiceMutation(storeId, ticketId))
        .lanteNixExecute()
        .lanteNixData()
        .checkinConvertOrderToInvoice
        ?.boolean == true

    /**
     * Same null-to-false rule as above; this conversion takes only the ticket id, with no store
     * id.
     */
    suspend fun convertTicketInvoiceToOrder(ticketId: Int): Boolean = graphileClient
        .mutation(ConvertTicketInvoiceToOrderMutation(ticketId))
        .lanteNixExecute()
        .lanteNixData()
        .checkinConvertInvoiceToOrder
        ?.boolean == true
}
