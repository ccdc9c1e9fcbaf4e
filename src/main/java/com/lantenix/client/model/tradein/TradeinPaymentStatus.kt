package com.lantenix.client.model.tradein

import com.lantenix.service.graphql.type.TradeinPaymentStatus as GraphQlTradeinPaymentStatus

/** Whether the customer has been paid for a trade-in. */
enum class TradeinPaymentStatus { PENDING, PAID }

fun TradeinPaymentStatus.toGraphQl(): GraphQlTradeinPaymentStatus = GraphQlTradeinPaymentStatus.valueOf(name)

fun GraphQlTradeinPaymentStatus.toClientSide(): TradeinPaymentStatus = TradeinPaymentStatus.valueOf(name)
