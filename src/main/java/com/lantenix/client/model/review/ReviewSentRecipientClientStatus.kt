/*
 * Converts a review request's send state, scheduled, published or canceled, to and from the
 * GraphQL enum by constant name.
 */
package com.lantenix.client.model.review

import com.lantenix.service.graphql.type.ReviewSentRecipientClientStatus as GraphQlReviewSentRecipientClientStatus

/** The send state of a review request. */
enum class ReviewSentRecipientClientStatus {
    SCHEDULED, PUBLISHED, CANCELED
}

fun ReviewSentRecipientClientStatus.toGraphQl(): GraphQlReviewSentRecipientClientStatus = GraphQlReviewSentRecipientClientStatus.valueOf(name)

/**
 * valueOf throws IllegalArgumentException when rawValue names no constant.
 */
fun GraphQlReviewSentRecipientClientStatus.toClientSide(): ReviewSentRecipientClientStatus = ReviewSentRecipientClientStatus.valueOf(rawValue)
