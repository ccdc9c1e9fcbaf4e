package com.lantenix.client.model.review

/** A reply to add to a review of a page. */
data class ReviewResponse(
    val response: String,
    val pageId: String,
)
