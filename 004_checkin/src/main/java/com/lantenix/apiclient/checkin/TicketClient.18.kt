/*
 * Loads check-in tickets with their prices, sales detail reports and tax summaries for a store
 * through the GraphQL client returned by getGraphileClient. Each method builds one generated
 * query, passes it through lanteNixExecute and lanteNixData, then maps each returned node's
 * fragment to a client model. The list methods turn an absent connection into an empty list rather
 * than null. No state is kept between calls, so the methods may be called in any order.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckInTicket
import com.lantenix.client.model.checkin.SalesDetail
import com.lantenix.client.model.checkin.TaxSummary
import com.lantenix.service.graphql.GetSalesDetailsQuery
import com.lantenix.service.graphql.GetTaxSummariesQuery
import com.lantenix.service.graphql.GetTicketWithPriceQuery
import com.lantenix.service.graphql.GetTicketsWithPricesNullCustomerQuery
import com.lantenix.service.graphql.GetTicketsWithPricesQuery
import com.lantenix.service.graphql.GetTicketsWithPricesSearchQuery
import kotlinx.datetime.Instant

// Suspend functions of TicketClient that load sales details, tax summaries and tickets with
// their prices through the GraphQL client.
// Members used here but declared elsewhere in the class:
//   fun getGraphileClient(): ApolloClient
class TicketClient {
    /**
     * Pages through a store's tickets by passing offset and first straight into the query. The
     * arguments are named, so the order in which they are written there does not matter.
     */
    suspend fun getTicketsWithPrices(
        storeId: Int,
        offset: Int,
        first: Int
    ): List<CheckInTicket> {
        val response = getGraphileClient().query(
            GetTicketsWithPricesQuery(
                first = first,
                offset = offset,
                restrictStoreId = storeId,
            )
        ).lanteNixExecute().lanteNixData().checkinTickets
        // A null connection or null nodes gives an empty list, so the caller cannot tell an empty
        // page from a missing result.
        return response?.nodes.orEmpty().map { it.checkinTicketWithPaymentFragment.toTicket() }
    }

    /**
     * Uses the same paging and mapping as getTicketsWithPrices, but runs the query variant for
     * tickets with no customer.
     */
    suspend fun getTicketsWithPricesNullCustomer(
        storeId: Int,
        offset: Int,
        first: Int,
    ): List<CheckInTicket> {
        val response = getGraphileClient().query(
            GetTicketsWithPricesNullCustomerQuery(
                first = first,
                offset = offset,
                restrictStoreId = storeId,
            )
        ).lanteNixExecute().lanteNixData().checkinTickets
        return response?.nodes.orEmpty().map { it.checkinTicketWithPaymentFragment.toTicket() }
    }

    suspend fun getTicketsWithPricesSearch(
        storeId: Int,
        offset: Int,
        first: Int,
        query: String,
    ): List<CheckInTicket> {
        // Results are read from the searchTicketsMobile field rather than checkinTickets, and the
        // text is passed unchanged as searchString.
        val response = getGraphileClient().query(
            GetTicketsWithPricesSearchQuery(
                first = first,
                offset = offset,
                restrictStoreId = storeId,
                searchString = query,
            )
        ).lanteNixExecute().lanteNixData().searchTicketsMobile
        return response?.nodes.orEmpty().map { it.checkinTicketWithPaymentFragment.toTicket() }

    }

    suspend fun getTicketWithPrice(ticketId: Int): CheckInTicket {
        val response = getGraphileClient().query(
            GetTicketWithPriceQuery(
                ticketId = ticketId
            )
        ).lanteNixExecute().lanteNixData()

        // Unlike the list methods, this has no empty fallback: if checkinTicket is null, !! throws
        // a NullPointerException to the caller.
        return response.checkinTicket!!.checkinTicketWithPaymentFragment.toTicket()
    }
    /**
     * The date range, the paging values and onlyDiscounts are all forwarded unchanged, so any
     * filtering is done by the query itself.
     */
    suspend fun getSalesDetails(
        storeId: Int,
        startDate: Instant,
        endDate: Instant,
        offset: Int,
        first: Int,
        onlyDiscounts: Boolean,
    ): List<SalesDetail> {
        val response = getGraphileClient().query(
            GetSalesDetailsQuery(
                storeId = storeId,
                startDate = startDate,
                endDate = endDate,
                first = first,
                offset = offset,
                onlyDiscounts = onlyDiscounts,

                )
        ).lanteNixExecute().lanteNixData()
        return response.getSalesDetailsReports?.nodes.orEmpty().map { it.salesDetailFragment.toSalesDetail() }
    }

    suspend fun getTaxSummary(
        storeId: Int,
        startDate: Instant,
        endDate: Instant,
        offset: Int,
        first: Int,
    ): List<TaxSummary> {
        val response = getGraphileClient().query(
            GetTaxSummariesQuery(
                storeId = storeId,
                startDate = startDate,
                endDate = endDate,
                first = first,
                offset = offset,
            )
        ).lanteNixExecute().lanteNixData()
        // Each node's taxSummariesFragment becomes one TaxSummary, and map keeps the nodes in the
        // order the server returned them.
        return response.getTaxSummaries?.nodes.orEmpty().map { it.taxSummariesFragment.toTaxSummary() }
    }

}
