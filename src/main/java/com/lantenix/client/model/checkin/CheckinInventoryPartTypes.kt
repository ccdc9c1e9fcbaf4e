package com.lantenix.client.model.checkin

import com.lantenix.service.graphql.type.CheckinInventoryPartTypes as GraphQlCheckinInventoryPartTypes

/** The known kinds of parts; a part of another kind is an "other" part named by the store. */
enum class CheckinInventoryPartTypes { SCREEN, SCREEN_PROTECTOR, BATTERY, CAMERA, CHARGING_PORT, BACK_COVER, SPEAKER }

/** "screen protector" gives SCREEN_PROTECTOR; a name of no known kind throws IllegalArgumentException. */
fun String.toCheckinInventoryPartTypes(): CheckinInventoryPartTypes = CheckinInventoryPartTypes.valueOf(uppercase().replace(" ", "_"))

fun GraphQlCheckinInventoryPartTypes.toClientSide(): CheckinInventoryPartTypes = CheckinInventoryPartTypes.valueOf(rawValue)

fun CheckinInventoryPartTypes.toGraphQl(): GraphQlCheckinInventoryPartTypes = GraphQlCheckinInventoryPartTypes.valueOf(name)
