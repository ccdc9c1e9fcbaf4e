/*
 * Converts quote statuses between the client and GraphQL enums by constant name; valueOf throws on
 * a name the target enum lacks.
 */
package com.lantenix.client.model.tradein

import com.lantenix.service.graphql.type.TradeinQuoteStatuses as GraphQlTradeinQuoteStatuses

/** Where a quote stands. */
enum class TradeinQuoteStatuses { CREATED, RETARGETED, CONVERTED }

fun TradeinQuoteStatuses.toGraphQl(): GraphQlTradeinQuoteStatuses = GraphQlTradeinQuoteStatuses.valueOf(name)

fun GraphQlTradeinQuoteStatuses.toClientSide(): TradeinQuoteStatuses = TradeinQuoteStatuses.valueOf(name)
