package com.lantenix.client.model.review

/** One page of stores with their review setup, and how many there are in all. */
data class StoreStoreReviewInfo(
    val items: List<StoreStoreReview>,
    val totalCount: Int,
)
