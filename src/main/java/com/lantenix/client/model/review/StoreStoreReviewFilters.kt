package com.lantenix.client.model.review

/** What stores with a review setup are searched by. */
data class StoreStoreReviewFilters(
    val searchText: String? = null,
    val isSetupFinished: Boolean? = null,
    val organizationId: Int? = null,
    val first: Int,
    val offset: Int = 0,
)
