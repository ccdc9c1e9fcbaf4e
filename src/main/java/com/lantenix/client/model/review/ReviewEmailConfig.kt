package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** The e-mail template of review requests. */
data class ReviewEmailConfig(
    val id: String? = null,
    val storeId: Int? = null,
    val subject: String,
    val preview: String,
    val title: String,
    val negativeText: String,
    val positiveText: String,
    val signatureText: String,
    val content: String,
    val createTime: Instant? = null,
    val updateTime: Instant? = null,
)
