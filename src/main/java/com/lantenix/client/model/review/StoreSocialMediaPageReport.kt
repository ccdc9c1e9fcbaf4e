package com.lantenix.client.model.review

/** A store's review counts and average rating, for the stores with a social media page. */
data class StoreSocialMediaPageReport(
    val externalId: String?,
    val storeId: Int,
    val storeName: String,
    val rating: Double,
    val internalReviews: Int,
    val socialMediaReviews: Int,
)
