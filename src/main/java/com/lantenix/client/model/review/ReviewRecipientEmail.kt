package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** A review-request e-mail and its delivery times. */
data class ReviewRecipientEmail(
    val id: String? = null,
    val storeId: Int,
    val reviewRecipientClientId: String,
    val status: ReviewEmailStatus,
    val templateId: String? = null,
    val messageId: String? = null,
    val content: String? = null,
    val createTime: Instant? = null,
    val updateTime: Instant? = null,
    val processedTime: Instant? = null,
    val errorTime: Instant? = null,
    val deliveredTime: Instant? = null,
    val clickedTime: Instant? = null,
    val openedTime: Instant? = null,
)
