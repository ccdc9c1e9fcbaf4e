package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** What reviews with their store review are searched by; null filters leave nothing out. */
data class ReviewFilters(
    val storeIds: List<Int>,
    val statuses: List<ReviewReviewStatus>? = null,
    val types: List<ReviewReviewTypes>? = null,
    val ratings: List<Int>? = null,
    val limit: Int = 50,
    val offset: Int = 0,
    val since: Instant? = null,
    val until: Instant? = null,
    val onlyInactives: Boolean? = null,
)
