package com.lantenix.client.model.core

/** Whether a store is closed on a holiday or keeps the holiday's own hours. */
enum class StoreHolidayHoursTypes { CLOSED, CUSTOM }

fun com.lantenix.service.graphql.type.StoreHolidayHoursTypes.toClientSide(): StoreHolidayHoursTypes = StoreHolidayHoursTypes.valueOf(name)

fun StoreHolidayHoursTypes.toGraphQl(): com.lantenix.service.graphql.type.StoreHolidayHoursTypes = com.lantenix.service.graphql.type.StoreHolidayHoursTypes.valueOf(name)
