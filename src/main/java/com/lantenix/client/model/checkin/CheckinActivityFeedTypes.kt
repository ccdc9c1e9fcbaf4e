/*
 * Defines the timeline entry kinds and maps them both ways by constant name to the GraphQL enum.
 */
package com.lantenix.client.model.checkin

import com.lantenix.service.graphql.type.CheckinActivityFeedTypes as GraphQLCheckinActivityFeedTypes

/** The kinds of entry on a ticket's timeline. */
enum class CheckinActivityFeedTypes { DEVICE_TEST, STATUS_LOG, PHOTOS, ASSET_LOCATION, COMMENT, PAYMENT, CUSTOMER, CONTACT, TAG, SERIAL_NUMBER, NEW_CHECKIN, LINK_SHARED, PAYMENT_FAILED }

/**
 * valueOf throws for a GraphQL constant the client enum lacks, such as the generated unknown one.
 */
fun GraphQLCheckinActivityFeedTypes.toClientSide(): CheckinActivityFeedTypes = CheckinActivityFeedTypes.valueOf(name)

/**
 * safeValueOf does not throw on an unmatched name; it falls back to the generated unknown
 * constant.
 */
fun CheckinActivityFeedTypes.toGraphQl(): GraphQLCheckinActivityFeedTypes = GraphQLCheckinActivityFeedTypes.safeValueOf(name)
