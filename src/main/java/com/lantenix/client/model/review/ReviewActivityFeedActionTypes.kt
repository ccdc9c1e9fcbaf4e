/*
 * Converts review action kinds to and from the GraphQL enum by constant name.
 */
package com.lantenix.client.model.review

import com.lantenix.service.graphql.type.ReviewActivityFeedActionTypes as GraphQlReviewActivityFeedActionTypes

/** What was done to a review. */
enum class ReviewActivityFeedActionTypes {
    REPLY, STATUS_CHANGE
}

fun ReviewActivityFeedActionTypes.toGraphQl(): GraphQlReviewActivityFeedActionTypes = GraphQlReviewActivityFeedActionTypes.valueOf(name)

/**
 * valueOf throws IllegalArgumentException when rawValue names no constant here.
 */
fun GraphQlReviewActivityFeedActionTypes.toClientSide(): ReviewActivityFeedActionTypes = ReviewActivityFeedActionTypes.valueOf(rawValue)
