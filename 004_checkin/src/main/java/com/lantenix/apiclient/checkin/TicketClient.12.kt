/*
 * Wraps GraphQL queries and mutations for check-in tickets: each method builds one operation,
 * sends it through getGraphileClient(), runs it with lanteNixExecute and reads the typed payload
 * from lanteNixData. The class holds no state, so calls are independent and need no particular
 * order. Reads map generated fragment types into model objects, while the bulk writes take a
 * preformatted data string and return nothing.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.checkin.CheckinPaymentStatus
import com.lantenix.client.model.checkin.TicketActivityFeed
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.service.graphql.CreateOrUpdateCheckInsBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateCheckinFormsBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateTicketContactsBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateTicketsBulkMutation
import com.lantenix.service.graphql.GetCheckinsDeviceTestsQuery
import com.lantenix.service.graphql.GetLastActivityFeedQuery
import com.lantenix.service.graphql.UpdateCheckinTicketPaymentStatusMutation
import kotlinx.datetime.Instant

class TicketClient {

    /**
     * Returns the updated ticket id, or null when the response lacks updateCheckinTicket or its
     * checkinTicket; the status is converted with toGraphQl before sending.
     */
    suspend fun updateCheckinTicketPaymentStatus(id: Int, status: CheckinPaymentStatus): Int? {
        val result = getGraphileClient().mutation(UpdateCheckinTicketPaymentStatusMutation(id, status.toGraphQl())).lanteNixExecute()
        return result.lanteNixData().updateCheckinTicket?.checkinTicket?.id
    }

    /**
     * Pages with first and offset: for example, first 50 and offset 100 ask for the third page of
     * 50 device-test check-ins for the store between since and until.
     */
    suspend fun getCheckinsDeviceTests(
        storeId: Int,
        since: Instant,
        until: Instant,
        first: Int,
        offset: Int
    ): List<CheckIn> {
        val result = getGraphileClient().query(
            GetCheckinsDeviceTestsQuery(
                storeId,
                since,
                until,
                first,
                offset
            )
        ).lanteNixExecute()
        // Nodes without a checkin fragment are dropped, and a missing search result or node list
        // yields an empty mutable list rather than null.
        return result.lanteNixData().searchCheckinsDeviceTests?.nodes?.mapNotNull { node ->
            node.checkin?.checkinFragment?.toCheckIn()
        }?.toMutableList() ?: mutableListOf()
    }

    /**
     * The data string goes to the mutation unchanged, so the caller decides its format.
     */
    suspend fun createOrUpdateTicketsBulk(data: String) {
        val result = getGraphileClient().mutation(CreateOrUpdateTicketsBulkMutation(data)).lanteNixExecute()
        result.lanteNixData().insertOrUpdateTicketsBulk
    }

    suspend fun createOrUpdateCheckInsBulk(data: String) {
        val result = getGraphileClient().mutation(CreateOrUpdateCheckInsBulkMutation(data)).lanteNixExecute()
        result.lanteNixData().insertOrUpdateCheckinsBulk
    }

    suspend fun createOrUpdateCheckinFormsBulk(data: String) {
        val result = getGraphileClient().mutation(CreateOrUpdateCheckinFormsBulkMutation(data)).lanteNixExecute()
        result.lanteNixData().insertOrUpdateCheckinFormsBulk
    }

    suspend fun createOrUpdateTicketContactsBulk(data: String) {
        val result = getGraphileClient().mutation(CreateOrUpdateTicketContactsBulkMutation(data)).lanteNixExecute()
        result.lanteNixData().insertOrUpdateTicketContactsBulk
    }

    suspend fun getLastActivityFeed(): TicketActivityFeed? {
        val result = getGraphileClient().query(GetLastActivityFeedQuery()).lanteNixExecute()
        // Only the first node is converted, and an empty or missing node list gives null.
        return result.lanteNixData().checkinActivityFeeds?.nodes?.firstOrNull()?.activityFeedFragment?.toTicketActivityFeed()
    }

}
