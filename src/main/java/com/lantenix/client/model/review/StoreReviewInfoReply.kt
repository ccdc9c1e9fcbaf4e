package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** A store's review with its reply dates. */
data class StoreReviewInfoReply(
    val storeId: Int?,
    val rating: Int,
    val reviewType: ReviewReviewTypes,
    val sentimentType: ReviewSentimentTypes?,
    val status: ReviewReviewStatus,
    val storeStatus: ReviewReviewStatus?,
    val publishedDate: Instant?,
    val reviewDate: Instant,
    val contactedDate: Instant?,
    val ignoredDate: Instant?,
    val externalReplyDate: Instant?,
)
