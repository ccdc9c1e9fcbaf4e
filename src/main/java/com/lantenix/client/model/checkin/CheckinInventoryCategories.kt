package com.lantenix.client.model.checkin

import com.lantenix.service.graphql.type.CheckinInventoryCategories as GraphQlCheckinInventoryCategories

/** The kinds of items a store keeps in its inventory. */
enum class CheckinInventoryCategories { PARTS, ACCESSORIES, DEVICES, SERVICES }

fun GraphQlCheckinInventoryCategories.toClientSide(): CheckinInventoryCategories = CheckinInventoryCategories.valueOf(rawValue)

fun CheckinInventoryCategories.toGraphQl(): GraphQlCheckinInventoryCategories = GraphQlCheckinInventoryCategories.valueOf(name)
