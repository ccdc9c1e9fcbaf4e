package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** The review-request settings of an organization and its templates. */
data class ReviewOrganizationConfigNotifications(
    val organizationId: Int,
    val allowEmail: Boolean,
    val allowSms: Boolean,
    val configEmailId: String?,
    val configSmsId: String?,
    val configWebsiteId: String?,
    val configEmail: ReviewEmailConfig? = null,
    val configSms: ReviewSmsConfig? = null,
    val configWebsite: ReviewWebsiteConfig? = null,
    val recipientClientsLimit: Int?,
    val createTime: Instant? = null,
    val updateTime: Instant? = null,
)
