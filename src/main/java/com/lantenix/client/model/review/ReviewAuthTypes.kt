package com.lantenix.client.model.review

import com.lantenix.service.graphql.type.ReviewAuthTypes as GraphQlReviewAuthTypes

/** Whether replies go out on their own or wait for approval. */
enum class ReviewAuthTypes {
    AUTOMATIC, MANUAL
}

fun ReviewAuthTypes.toGraphQl(): GraphQlReviewAuthTypes = GraphQlReviewAuthTypes.valueOf(name)

fun GraphQlReviewAuthTypes.toClientSide(): ReviewAuthTypes = ReviewAuthTypes.valueOf(rawValue)
