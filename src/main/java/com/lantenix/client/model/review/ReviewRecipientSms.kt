package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** A review-request SMS. */
data class ReviewRecipientSms(
    val id: String? = null,
    val reviewRecipientClientId: String,
    val storeId: Int,
    val smsId: String? = null,
    val status: ReviewSmsStatus,
    val content: String,
    val createTime: Instant? = null,
    val updateTime: Instant? = null,
)
