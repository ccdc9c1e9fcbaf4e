package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** An internal or social media review with its reviewer, reply and review request. */
data class ReviewReview(
    val id: String,
    val comment: String? = null,
    val pageId: String? = null,
    val replyInfo: ReviewReply? = null,
    val replyInfoId: String? = null,
    val defaultStatus: ReviewReviewStatus? = null,
    val rating: Int? = null,
    val active: Boolean = true,
    val reviewer: ReviewReviewer? = null,
    val reviewerInfoId: String,
    val storeId: Int? = null,
    val reviewExternalDate: Instant,
    val type: ReviewReviewTypes,
    val initAnswered: Boolean? = null,
    val answeredBy: ReviewAnsweredBy? = null,
    val userAnsweredId: String? = null,
    val sentRecipientClient: ReviewRecipientClient? = null,
)
