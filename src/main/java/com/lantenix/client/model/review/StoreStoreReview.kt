package com.lantenix.client.model.review

import com.lantenix.client.model.core.StoreReviewInfo

/** A store with its review setup. */
data class StoreStoreReview(
    val store: StoreReviewInfo,
    val storeReviewConfig: ReviewStoreConfig,
)
