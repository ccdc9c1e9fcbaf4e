/*
 * Defines the ticket discount kinds and converts them both ways by name to the GraphQL enum.
 */
package com.lantenix.client.model.checkin

import com.lantenix.service.graphql.type.CheckinDiscountTypes as GraphQLCheckinDiscountTypes

/** How a ticket's discount is given. */
enum class CheckinDiscountTypes { NONE, PERCENT, AMOUNT }

/**
 * Throws for a GraphQL constant missing here, such as the generated unknown one.
 */
fun GraphQLCheckinDiscountTypes.toClientSide(): CheckinDiscountTypes = CheckinDiscountTypes.valueOf(name)

/**
 * An unmatched name gives the generated unknown constant instead of throwing.
 */
fun CheckinDiscountTypes.toGraphQl(): GraphQLCheckinDiscountTypes = GraphQLCheckinDiscountTypes.safeValueOf(name)
