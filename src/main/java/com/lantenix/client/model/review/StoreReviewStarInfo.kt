package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** The rating of a store's review. */
data class StoreReviewStarInfo(
    val storeId: Int,
    val rating: Int,
    val reviewType: ReviewReviewTypes,
    val reviewDate: Instant,
)
