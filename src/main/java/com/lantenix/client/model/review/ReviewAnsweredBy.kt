package com.lantenix.client.model.review

import com.lantenix.service.graphql.type.ReviewAnsweredBy as GraphQlReviewAnsweredBy

/** Who answered a review or acted on it. */
enum class ReviewAnsweredBy {
    SOCIAL_MEDIA, USER, ASSISTANT
}

fun ReviewAnsweredBy.toGraphQl(): GraphQlReviewAnsweredBy = GraphQlReviewAnsweredBy.valueOf(name)

fun GraphQlReviewAnsweredBy.toClientSide(): ReviewAnsweredBy = ReviewAnsweredBy.valueOf(rawValue)
