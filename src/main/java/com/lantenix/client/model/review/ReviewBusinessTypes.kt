package com.lantenix.client.model.review

import com.lantenix.service.graphql.type.ReviewBusinessTypes as GraphQlReviewBusinessTypes

/** The kind of business a reviewed page or organization is. */
enum class ReviewBusinessTypes { REPAIR_SHOP, RETAIL }

fun ReviewBusinessTypes.toGraphQl(): GraphQlReviewBusinessTypes = GraphQlReviewBusinessTypes.valueOf(name)

fun GraphQlReviewBusinessTypes.toClientSide(): ReviewBusinessTypes = ReviewBusinessTypes.valueOf(rawValue)
