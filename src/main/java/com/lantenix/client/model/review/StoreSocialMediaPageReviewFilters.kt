package com.lantenix.client.model.review

/** What stores with a social media page are searched by. */
data class StoreSocialMediaPageReviewFilters(
    val searchText: String? = null,
    val isSetupFinished: Boolean? = null,
    val organizationId: Int? = null,
    val first: Int,
    val offset: Int = 0,
)
