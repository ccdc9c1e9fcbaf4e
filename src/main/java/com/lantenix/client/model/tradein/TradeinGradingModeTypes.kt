package com.lantenix.client.model.tradein

/** How an organization grades traded-in devices. */
enum class TradeinGradingModeTypes { STANDARD, CUSTOM }

fun com.lantenix.service.graphql.type.TradeinGradingModeTypes.toClientSide(): TradeinGradingModeTypes = TradeinGradingModeTypes.valueOf(name)
