package com.lantenix.client.model.review

import com.lantenix.service.graphql.type.ReviewReviewStatus as GraphQlReviewReviewStatus

/** Where a review stands: internal reviews need attention, are contacted or ignored; social media ones wait for approval, are scheduled or replied. */
enum class ReviewReviewStatus {
    REQUIRE_ATTENTION, CONTACTED, IGNORED, WAITING_FOR_APPROVAL, SCHEDULED, REPLIED;

    companion object {
        fun toEnumType(value: String): ReviewReviewStatus = valueOf(value)
    }
}

fun ReviewReviewStatus.toGraphQl(): GraphQlReviewReviewStatus = GraphQlReviewReviewStatus.valueOf(name)

fun GraphQlReviewReviewStatus.toClientSide(): ReviewReviewStatus = ReviewReviewStatus.valueOf(rawValue)

fun String.toReviewReviewStatus(): ReviewReviewStatus = ReviewReviewStatus.valueOf(this)
