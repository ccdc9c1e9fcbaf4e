package com.lantenix.client.model.core

/** How a holiday falls: on a fixed date (month, day) or on the nth week day of a month. */
enum class StoreHolidayTypes { FIXED, RELATIVE }

fun com.lantenix.service.graphql.type.StoreHolidayTypes.toClientSide(): StoreHolidayTypes = StoreHolidayTypes.valueOf(name)

fun StoreHolidayTypes.toGraphQl(): com.lantenix.service.graphql.type.StoreHolidayTypes = com.lantenix.service.graphql.type.StoreHolidayTypes.valueOf(name)
