package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** A store's reply to a review. */
data class StoreReviewReply(
    val id: String? = null,
    val storeId: Int,
    val comment: String,
    val tokensUsed: Int? = null,
    val createTime: Instant? = null,
    val updateTime: Instant? = null,
)
