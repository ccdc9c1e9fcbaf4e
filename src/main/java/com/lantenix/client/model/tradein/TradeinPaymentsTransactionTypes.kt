/*
 * Converts trade-in payout methods between the client enum and the GraphQL enum by matching
 * constant names.
 */
package com.lantenix.client.model.tradein

import com.lantenix.service.graphql.type.TradeinPaymentsTransactionTypes as GraphQlTradeinPaymentsTransactionTypes

/** How a customer is paid for a trade-in. */
enum class TradeinPaymentsTransactionTypes { CASH, VOUCHER, BANK_TRANSFER, OTHER }

fun TradeinPaymentsTransactionTypes.toGraphQl(): GraphQlTradeinPaymentsTransactionTypes = GraphQlTradeinPaymentsTransactionTypes.valueOf(name)

/**
 * Throws IllegalArgumentException if the GraphQL value's name has no client constant.
 */
fun GraphQlTradeinPaymentsTransactionTypes.toClientSide(): TradeinPaymentsTransactionTypes = TradeinPaymentsTransactionTypes.valueOf(name)
