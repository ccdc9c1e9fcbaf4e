package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** The reply a review got on its page. */
data class ReviewReply(
    val id: String?,
    val response: String,
    val pageId: String?,
    val externalReplyDate: Instant?,
)
