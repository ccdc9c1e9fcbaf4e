package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** One action taken on a review. */
data class ReviewActivityFeed(
    val reviewId: String?,
    val status: ReviewReviewStatus?,
    val response: String?,
    val userId: String?,
    val actionBy: ReviewAnsweredBy,
    val actionType: ReviewActivityFeedActionTypes,
    val storeId: Int?,
    val createTime: Instant? = null,
)
