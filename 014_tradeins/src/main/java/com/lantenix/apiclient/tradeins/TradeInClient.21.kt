/*
 * Wraps the trade-in GraphQL operations for pricing lookup, payment transactions and trade-in
 * records. Each suspend method builds a generated query or mutation from its arguments and sends
 * it through getGraphileClient(). The response is unwrapped with lanteNixExecute and
 * lanteNixData, and the matching fragment is mapped to a client model. Lookups return null when
 * any link in the safe-call chain is absent, including when there are no matching nodes.
 */
package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.tradein.TradeinPaymentsTransactionTypes
import com.lantenix.client.model.tradein.toGraphQl
import com.lantenix.client.model.tradeins.BuyBack
import com.lantenix.client.model.tradeins.TradeInPricing
import com.lantenix.client.model.tradeins.TradeinPaymentTransaction
import com.lantenix.service.graphql.CreateTradeinPaymentsTransactionMutation
import com.lantenix.service.graphql.GetTradeinByIdQuery
import com.lantenix.service.graphql.GetTradeinPaymentsTransactionQuery
import com.lantenix.service.graphql.SearchTradeinPricingModelQuery
import com.lantenix.service.graphql.UpdateTradeInTransactionMutation
import java.util.UUID

object TradeInClient {
    
    // GraphQl

    suspend fun getTradeInPricingModel(
        organizationId: Int,
        countryCode: String,
        modelName: String,
        brandName: String,
        capacity: Int? = null,
        carrier: String? = null,
        grade: String? = null
    ): TradeInPricing? {


        // Removes every case-sensitive occurrence of the brand and does not trim what is left, so
        // "Apple iPhone 12" with brand "Apple" is sent as " iPhone 12".
        val justModelName = modelName.replace(brandName,"")

        val query = SearchTradeinPricingModelQuery(
            organizationId,
            countryCode,
            justModelName,
            brandName,
            capacity,
            carrier,
            grade
        )

        // Only the first node of the search result is used, so if several pricing rows match, the
        // rest are ignored.
        return getGraphileClient().query(query).lanteNixExecute().lanteNixData().searchTradeinPricingModel?.nodes?.firstOrNull()?.tradeInPricingFragment?.toTradeInPricing()
    }

    suspend fun createTradeinPaymentsTransactions(tradeinTransaction: TradeinPaymentTransaction): com.lantenix.client.model.tradeins.TradeinPaymentTransaction? {

        // A UUID string starts as 8 hex digits, a hyphen, 4 digits, a hyphen, then 1 digit, so the
        // first 15 characters contain two hyphens and the token always ends up 13 alphanumeric
        // characters long.
        val token = UUID.randomUUID().toString().substring(0, 15).filter { c -> c.isLetterOrDigit() }

        val query = CreateTradeinPaymentsTransactionMutation(tradeinTransaction.storeId, tradeinTransaction.tradeinId, tradeinTransaction.type.toGraphQl(), token, tradeinTransaction.emailRecipient, tradeinTransaction.amount, tradeinTransaction.additionalDetails)

        return getGraphileClient().mutation(query).lanteNixExecute().lanteNixData().createTradeinPaymentsTransaction?.tradeinPaymentsTransaction?.tradeinPaymentsTransactionFragment?.toTradeinPaymentsTransaction()
    }

    suspend fun updateTradeInCost(
        id: Int, cost: Double,
        paymentType: TradeinPaymentsTransactionTypes
    ) {
        // Cost and payment type are both sent in the one update for the trade-in with this id.
        val query = UpdateTradeInTransactionMutation(id,cost,paymentType.toGraphQl())

        getGraphileClient().mutation(query).lanteNixExecute().lanteNixData().updateTradeinTradein?.tradeinTradein?.id
    }

    suspend fun getTradeinPaymentsTransaction(storeId:Int, transactionId:String): com.lantenix.client.model.tradeins.TradeinPaymentTransaction? {

        // The id is lowercased before the lookup, so callers may pass it in any case, and only the
        // first matching node is mapped.
        val query = GetTradeinPaymentsTransactionQuery(storeId, transactionId.lowercase())

        return getGraphileClient().query(query).lanteNixExecute().lanteNixData().tradeinPaymentsTransactions?.nodes?.firstOrNull()?.tradeinPaymentsTransactionFragment?.toTradeinPaymentsTransaction()
    }

    suspend fun getTradeIn(id: Int): com.lantenix.client.model.tradeins.BuyBack? {
        val query = GetTradeinByIdQuery(id)
        val result = getGraphileClient().query(query).lanteNixExecute().lanteNixData()
        // Returns null when no trade-in exists for the id or its fragment is absent.
        return result.tradeinTradein?.tradeInFragment?.toBuyBack()
    }
    
}
