package com.lantenix.client.model.core

import com.lantenix.client.model.review.StoreReviewInfoReply
import com.lantenix.client.model.review.StoreReviewRequestInfo

/** What the review tools need of a store. Core fills countryZoneId, the hours and holidays; 010_review fills country (the country's zone id) and the last review requests and replies. */
data class StoreReviewInfo(
    val id: Int,
    val organizationId: Int,
    val externalId: String?,
    val name: String,
    val email: String?,
    val language: String?,
    val zoneId: String?,
    val countryZoneId: String? = null,
    val country: String? = null,
    val storeHours: List<StoreHour> = emptyList(),
    val storeHolidayHours: List<StoreHolidayHour> = emptyList(),
    val lastReviewRequestInfo: List<StoreReviewRequestInfo> = emptyList(),
    val lastReviewInfoReply: List<StoreReviewInfoReply> = emptyList(),
)
