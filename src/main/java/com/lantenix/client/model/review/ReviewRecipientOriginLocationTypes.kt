/*
 * Converts a review request's origin, check-in or manual, to and from the GraphQL enum by constant
 * name.
 */
package com.lantenix.client.model.review

import com.lantenix.service.graphql.type.ReviewRecipientOriginLocationTypes as GraphQlReviewRecipientOriginLocationTypes

/** Where a review request came from. */
enum class ReviewRecipientOriginLocationTypes {
    CHECKIN, MANUAL
}

fun ReviewRecipientOriginLocationTypes.toGraphQl(): GraphQlReviewRecipientOriginLocationTypes = GraphQlReviewRecipientOriginLocationTypes.valueOf(name)

/**
 * Throws IllegalArgumentException for a rawValue naming no constant.
 */
fun GraphQlReviewRecipientOriginLocationTypes.toClientSide(): ReviewRecipientOriginLocationTypes = ReviewRecipientOriginLocationTypes.valueOf(rawValue)
