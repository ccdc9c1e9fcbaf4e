/*
 * Converts the review assistant's AI provider to and from the GraphQL enum by name.
 */
package com.lantenix.client.model.review

import com.lantenix.service.graphql.type.ReviewAiProviderTypes as GraphQlReviewAiProviderTypes

/** The AI provider of the review assistant. */
enum class ReviewAiProviderTypes {
    /**
     * A new constant needs a same-named GraphQL counterpart.
     */
    OPEN_AI
}

fun ReviewAiProviderTypes.toGraphQl(): GraphQlReviewAiProviderTypes = GraphQlReviewAiProviderTypes.valueOf(name)

fun GraphQlReviewAiProviderTypes.toClientSide(): ReviewAiProviderTypes = ReviewAiProviderTypes.valueOf(rawValue)
