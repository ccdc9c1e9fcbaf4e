package com.lantenix.client.model.review

/** The star and status breakdowns of a store page's reviews. */
data class ReviewAnalytic(
    val socialMediaStars: List<ReviewStarAnalytic>,
    val socialMediaStatus: List<ReviewStatusAnalytic>,
    val internalStars: List<ReviewStarAnalytic>,
    val internalStatus: List<ReviewStatusAnalytic>,
    val totalInactive: Int,
    val overallStars: List<ReviewStarAnalytic>,
    val overallStatus: List<ReviewStatusAnalytic>,
)
