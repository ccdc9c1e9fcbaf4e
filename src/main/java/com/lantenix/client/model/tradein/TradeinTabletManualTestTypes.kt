/*
 * Converts manual tablet check kinds between the client and GraphQL enums, matching constants by
 * name.
 */
package com.lantenix.client.model.tradein

import com.lantenix.service.graphql.type.TradeinTabletManualTestTypes as GraphQlTradeinTabletManualTestTypes

/** What a manual tablet check looks at. */
enum class TradeinTabletManualTestTypes { SCREEN, BODY, BATTERY }

fun TradeinTabletManualTestTypes.toGraphQl(): GraphQlTradeinTabletManualTestTypes = GraphQlTradeinTabletManualTestTypes.valueOf(name)

/**
 * valueOf throws IllegalArgumentException for a GraphQL name with no client constant.
 */
fun GraphQlTradeinTabletManualTestTypes.toClientSide(): TradeinTabletManualTestTypes = TradeinTabletManualTestTypes.valueOf(name)
