package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** The SMS template of review requests. */
data class ReviewSmsConfig(
    val id: String? = null,
    val storeId: Int? = null,
    val content: String,
    val createTime: Instant? = null,
    val updateTime: Instant? = null,
)
