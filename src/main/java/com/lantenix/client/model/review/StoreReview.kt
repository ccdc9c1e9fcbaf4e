package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** A store's handling of a review: its scheduled reply, attempts and status. */
data class StoreReview(
    val storeId: Int,
    val attempt: Int? = null,
    val reviewId: String,
    val status: ReviewReviewStatus,
    val storeReplyId: String? = null,
    val scheduledDate: Instant? = null,
    val pageId: String? = null,
    val storeReply: StoreReviewReply? = null,
    val message: String? = null,
    val publishedDate: Instant? = null,
    val markAsContactedDate: Instant? = null,
    val ignoredDate: Instant? = null,
    val createTime: Instant? = null,
    val updateTime: Instant? = null,
)
