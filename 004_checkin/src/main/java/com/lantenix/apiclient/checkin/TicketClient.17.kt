/*
 * Sends payment, refund and till-count mutations and fetches payment and sales summaries for a
 * store. Every method builds an operation with getGraphileClient(), runs it through
 * lanteNixExecute, then reads one field from lanteNixData of the response. Mutations report
 * their outcome as a Boolean. Queries return the first converted summary node, or null. The class
 * keeps no state, so its calls need no set order.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.PaymentsSummary
import com.lantenix.client.model.checkin.SalesSummary
import com.lantenix.client.model.core.StoreExpensesTypes
import com.lantenix.service.graphql.CreateCashRefundPaymentMutation
import com.lantenix.service.graphql.CreatePaymentMutation
import com.lantenix.service.graphql.CreateRefundPaymentMutation
import com.lantenix.service.graphql.CreateTillCountMutation
import com.lantenix.service.graphql.GetPaymentsSummaryQuery
import com.lantenix.service.graphql.GetSalesSummaryQuery
import kotlinx.datetime.Instant

class TicketClient {

    suspend fun createCashRefundPayment(
        userId: String,
        storeId: Int,
        ticketId: Int,
        paymentId: Int,
        amount: Double
    ): Boolean {
        // The constructor takes its arguments by position in the order amount, paymentId, storeId,
        // ticketId, userId, which differs from this method's parameter order. storeId, ticketId
        // and paymentId are all Int, so a reordering on either side still compiles but sends
        // swapped ids.
        val mutation = getGraphileClient().mutation(
            CreateCashRefundPaymentMutation(amount, paymentId, storeId, ticketId, userId)
        )

        val response = lanteNixExecute(mutation)
        // A null field and an explicit false both give false, so only a returned true counts as
        // success.
        return lanteNixData(response).createCashRefundPayment?.boolean == true
    }

    suspend fun createRefundPayment(
        userId: String,
        storeId: Int,
        ticketId: Int,
        paymentId: Int
    ): Boolean {
        // The positional order here is paymentId, storeId, ticketId, userId, and the three Int ids
        // can be swapped without a compile error.
        val mutation = getGraphileClient().mutation(
            CreateRefundPaymentMutation(paymentId, storeId, ticketId, userId)
        )

        val response = lanteNixExecute(mutation)
        return lanteNixData(response).createRefundPayment?.boolean == true
    }

    /**
     * Unlike the two refund methods, userId may be null here and is passed on unchanged.
     */
    suspend fun createPayment(
        userId: String?,
        storeId: Int,
        ticketId: Int,
        paymentId: Int
    ): Boolean {
        val mutation = getGraphileClient().mutation(
            CreatePaymentMutation(paymentId, storeId, ticketId, userId)
        )

        val response = lanteNixExecute(mutation)
        return lanteNixData(response).createPayment?.boolean == true
    }

    suspend fun createTillCount(
        storeId: Int,
        cashDrawerId: Int,
        expectedInTill: Double,
        countedInTill: Double,
        discrepancy: Double,
        deposited: Double,
        remainingInTill: Double,
        moneyInOut: Double,
        expensesType: StoreExpensesTypes,
        notes: String?,
        userId: String?
    ): Boolean {
        // Named arguments keep the mapping explicit: cashDrawerId is sent as tillId, and the
        // expense type is sent as the text from its toString().
        val mutation = getGraphileClient().mutation(
            CreateTillCountMutation(
                storeId = storeId,
                tillId = cashDrawerId,
                expectedInTill = expectedInTill,
                countedInTill = countedInTill,
                discrepancy = discrepancy,
                deposited = deposited,
                remainingInTill = remainingInTill,
                moneyInOut = moneyInOut,
                expenseType = expensesType.toString(),
                notes =  notes,
                userId = userId
            )
        )

        val response = lanteNixExecute(mutation)
        return lanteNixData(response).createTillCount?.boolean == true
    }

    suspend fun getPaymentsSummary(
        storeId: Int,
        startDate: Instant,
        endDate: Instant
    ): PaymentsSummary? {
        val query = getGraphileClient().query(
            GetPaymentsSummaryQuery(storeId, startDate, endDate)
        )

        val result = lanteNixExecute(query)

        // Every returned node is converted, but only the first is kept. If three nodes come back,
        // the result is the summary built from the first, while a missing or empty list gives
        // null.
        return lanteNixData(result).getPaymentSummary?.nodes?.map { it.paymentSummaryFragment.toPaymentSummary() }?.firstOrNull()

    }

    suspend fun getSalesSummary(
        storeId: Int,
        startDate: Instant,
        endDate: Instant
    ): SalesSummary? {
        val query = getGraphileClient().query(
            GetSalesSummaryQuery(storeId, startDate, endDate)
        )

        val result = lanteNixExecute(query)

        // This follows the same rule as the payments summary: the first converted node is
        // returned, and a null or empty list gives null.
        return lanteNixData(result).getSalesSummary?.nodes?.map { it.salesSummaryFragment.toSalesSummary() }?.firstOrNull()

    }

}
