/*
 * Converts trade-in statuses between the client and GraphQL enums by constant name; renaming a
 * constant on either side makes valueOf throw.
 */
package com.lantenix.client.model.tradein

import com.lantenix.service.graphql.type.TradeinStatusModes as GraphQlTradeinStatusModes

/** Where a trade-in stands. */
enum class TradeinStatusModes { NEW, IN_PROGRESS, COMPLETED, SOLD, CANCELLED }

fun TradeinStatusModes.toGraphQl(): GraphQlTradeinStatusModes = GraphQlTradeinStatusModes.valueOf(name)

fun GraphQlTradeinStatusModes.toClientSide(): TradeinStatusModes = TradeinStatusModes.valueOf(name)
