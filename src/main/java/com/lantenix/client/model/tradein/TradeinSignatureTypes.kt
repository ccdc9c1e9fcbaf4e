package com.lantenix.client.model.tradein

import com.lantenix.service.graphql.type.TradeinSignatureTypes as GraphQlTradeinSignatureTypes

/** What a trade-in signature signs: the contract or the terms. */
enum class TradeinSignatureTypes { CONTRACT, TERMS }

fun TradeinSignatureTypes.toGraphQl(): GraphQlTradeinSignatureTypes = GraphQlTradeinSignatureTypes.valueOf(name)

fun GraphQlTradeinSignatureTypes.toClientSide(): TradeinSignatureTypes = TradeinSignatureTypes.valueOf(name)
