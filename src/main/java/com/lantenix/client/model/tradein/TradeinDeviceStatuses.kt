/*
 * Converts device statuses between the client and GraphQL enums by constant name; valueOf throws
 * IllegalArgumentException on a name the target enum lacks.
 */
package com.lantenix.client.model.tradein

import com.lantenix.service.graphql.type.TradeinDeviceStatuses as GraphQlTradeinDeviceStatuses

/** Where a traded-in device is. */
enum class TradeinDeviceStatuses { IN_STORE, SHIPPED, RECEIVED }

fun TradeinDeviceStatuses.toGraphQl(): GraphQlTradeinDeviceStatuses = GraphQlTradeinDeviceStatuses.valueOf(name)

fun GraphQlTradeinDeviceStatuses.toClientSide(): TradeinDeviceStatuses = TradeinDeviceStatuses.valueOf(name)
