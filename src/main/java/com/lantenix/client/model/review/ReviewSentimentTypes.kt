/*
 * Converts review sentiment to and from the GraphQL enum by constant name.
 */
package com.lantenix.client.model.review

import com.lantenix.service.graphql.type.ReviewSentimentTypes as GraphQlReviewSentimentTypes

/** The sentiment the analysis found in a review. */
enum class ReviewSentimentTypes {
    /**
     * Names must stay equal to the GraphQL ones for both conversions.
     */
    POSITIVE, NEUTRAL, NEGATIVE
}

fun ReviewSentimentTypes.toGraphQl(): GraphQlReviewSentimentTypes = GraphQlReviewSentimentTypes.valueOf(name)

fun GraphQlReviewSentimentTypes.toClientSide(): ReviewSentimentTypes = ReviewSentimentTypes.valueOf(rawValue)
