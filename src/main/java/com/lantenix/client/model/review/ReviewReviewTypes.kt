/*
 * Converts where a review was left to and from GraphQL enum values and plain strings, always
 * matching by constant name.
 */
package com.lantenix.client.model.review

import com.lantenix.service.graphql.type.ReviewReviewTypes as GraphQlReviewReviewTypes

/** Where a review was left. */
enum class ReviewReviewTypes {
    INTERNAL, SOCIAL_MEDIA;

    companion object {
        /**
         * Case-sensitive; unknown values throw IllegalArgumentException.
         */
        fun toEnumType(value: String): ReviewReviewTypes = valueOf(value)
    }
}

fun ReviewReviewTypes.toGraphQl(): GraphQlReviewReviewTypes = GraphQlReviewReviewTypes.valueOf(name)

fun GraphQlReviewReviewTypes.toClientSide(): ReviewReviewTypes = ReviewReviewTypes.valueOf(rawValue)
