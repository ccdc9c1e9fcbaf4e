package com.lantenix.client.model.tradein

import com.lantenix.service.graphql.type.TradeinGradingTypes as GraphQlTradeinGradingTypes

/** The grade a tested device gets; it picks the price. */
enum class TradeinGradingTypes { A, B, C, D }

fun TradeinGradingTypes.toGraphQl(): GraphQlTradeinGradingTypes = GraphQlTradeinGradingTypes.valueOf(name)

fun GraphQlTradeinGradingTypes.toClientSide(): TradeinGradingTypes = TradeinGradingTypes.valueOf(name)
