package com.lantenix.client.model.core

/** The half of the day an hour belongs to. */
enum class HourMeridianTypes { AM, PM }

fun com.lantenix.service.graphql.type.HourMeridianTypes.toClientSide(): HourMeridianTypes = HourMeridianTypes.valueOf(name)

fun HourMeridianTypes.toGraphQl(): com.lantenix.service.graphql.type.HourMeridianTypes = com.lantenix.service.graphql.type.HourMeridianTypes.valueOf(name)
