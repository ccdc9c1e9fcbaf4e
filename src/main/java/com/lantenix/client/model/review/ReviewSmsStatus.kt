/*
 * Converts review-request SMS delivery states to and from the GraphQL enum by name.
 */
package com.lantenix.client.model.review

import com.lantenix.service.graphql.type.ReviewSmsStatus as GraphQlReviewSmsStatus

/** The delivery state of a review-request SMS. */
enum class ReviewSmsStatus {
    SENT, DELIVERED, ERROR
}

fun ReviewSmsStatus.toGraphQl(): GraphQlReviewSmsStatus = GraphQlReviewSmsStatus.valueOf(name)

/**
 * Unknown rawValue throws IllegalArgumentException.
 */
fun GraphQlReviewSmsStatus.toClientSide(): ReviewSmsStatus = ReviewSmsStatus.valueOf(rawValue)
