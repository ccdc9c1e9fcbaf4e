package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** The review-request settings of a store and its templates. */
data class ReviewStoreConfigNotifications(
    val storeId: Int,
    val allowEmail: Boolean,
    val allowSms: Boolean,
    val configEmailId: String?,
    val configSmsId: String?,
    val configWebsiteId: String?,
    val configEmail: ReviewEmailConfig? = null,
    val configSms: ReviewSmsConfig? = null,
    val configWebsite: ReviewWebsiteConfig? = null,
    val recipientClientsLimit: Int?,
    val delayReviewRequestTime: Int?,
    val createTime: Instant? = null,
    val updateTime: Instant? = null,
)
