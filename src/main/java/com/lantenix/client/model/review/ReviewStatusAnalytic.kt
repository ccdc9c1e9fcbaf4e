package com.lantenix.client.model.review

/** How many reviews are in a status, and their share in percent. */
data class ReviewStatusAnalytic(
    val status: ReviewReviewStatus,
    val total: Int,
    val percentage: Double,
)
