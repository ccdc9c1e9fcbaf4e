/*
 * Defines the ticket states and converts them both ways by name to the GraphQL enum.
 */
package com.lantenix.client.model.checkin

import com.lantenix.service.graphql.type.CheckinTicketStatus as GraphQLCheckinTicketStatus

/** Where a ticket stands. */
enum class CheckinTicketStatus { OPEN, CLOSED, ARCHIVED }

/**
 * valueOf throws when the GraphQL constant, such as the unknown one, has no match here.
 */
fun GraphQLCheckinTicketStatus.toClientSide(): CheckinTicketStatus = CheckinTicketStatus.valueOf(name)

/**
 * safeValueOf falls back to the generated unknown constant instead of throwing.
 */
fun CheckinTicketStatus.toGraphQl(): GraphQLCheckinTicketStatus = GraphQLCheckinTicketStatus.safeValueOf(name)
