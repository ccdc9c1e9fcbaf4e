/*
 * Defines how a device is unlocked, with a conversion from the GraphQL enum only.
 */
package com.lantenix.client.model.checkin

import com.lantenix.service.graphql.type.CheckinPasswordTypes as GraphQLCheckinPasswordTypes

/** How a checked-in device is unlocked. */
enum class CheckinPasswordTypes { CODE, PATTERN, NONE }

/**
 * valueOf throws for a GraphQL constant that has no client-side counterpart.
 */
fun GraphQLCheckinPasswordTypes.toClientSide(): CheckinPasswordTypes = CheckinPasswordTypes.valueOf(name)
