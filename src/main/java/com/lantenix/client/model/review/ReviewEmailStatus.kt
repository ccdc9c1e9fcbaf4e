/*
 * Converts the delivery states of review-request e-mails to and from the GraphQL enum by name.
 */
package com.lantenix.client.model.review

import com.lantenix.service.graphql.type.ReviewEmailStatus as GraphQlReviewEmailStatus

/** The delivery state of a review-request e-mail. */
enum class ReviewEmailStatus {
    SENT, PROCESSED, DELIVERED, OPENED, CLICKED, ERROR
}

fun ReviewEmailStatus.toGraphQl(): GraphQlReviewEmailStatus = GraphQlReviewEmailStatus.valueOf(name)

/**
 * Unmatched rawValue makes valueOf throw IllegalArgumentException.
 */
fun GraphQlReviewEmailStatus.toClientSide(): ReviewEmailStatus = ReviewEmailStatus.valueOf(rawValue)
