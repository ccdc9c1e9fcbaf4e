package com.lantenix.client.model.review

/** A store's AI training response to an example. */
data class TrainingStoreReview(
    val trainingId: String,
    val storeId: Int,
    val response: String,
    val active: Boolean = true,
)
