package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** The landing page of review requests. */
data class ReviewWebsiteConfig(
    val id: String,
    val storeId: Int? = null,
    val title: String,
    val oneStarText: String,
    val twoStarText: String,
    val threeStarText: String,
    val fourStarText: String,
    val fiveStarText: String,
    val isOpenFieldMandatory: Boolean,
    val buttonText: String,
    val content: String,
    val confirmationTitle: String,
    val confirmationSubtitle: String,
    val createTime: Instant? = null,
    val updateTime: Instant? = null,
)
