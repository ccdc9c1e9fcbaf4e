package com.lantenix.client.model.review

/** A review with a store's handling of it. */
data class ReviewStoreReview(
    val review: ReviewReview,
    val storeReview: StoreReview?,
)
