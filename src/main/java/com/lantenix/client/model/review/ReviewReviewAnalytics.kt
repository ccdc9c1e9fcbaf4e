package com.lantenix.client.model.review

/** A store's review with its sentiment analysis. */
data class ReviewReviewAnalytics(
    val storeId: Int,
    val review: ReviewReview,
    val reviewAnalytics: ReviewAnalytics?,
)
