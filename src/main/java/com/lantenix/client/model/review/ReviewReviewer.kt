package com.lantenix.client.model.review

/** Who left a review. */
data class ReviewReviewer(
    val id: String,
    val name: String,
    val pageId: String?,
    val photoUrl: String?,
    val storeId: Int? = null,
)
