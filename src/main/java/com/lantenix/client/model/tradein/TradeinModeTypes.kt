package com.lantenix.client.model.tradein

/** How an organization takes trade-ins. */
enum class TradeinModeTypes { STANDARD, QUOTE }

fun com.lantenix.service.graphql.type.TradeinModeTypes.toClientSide(): TradeinModeTypes = TradeinModeTypes.valueOf(name)
