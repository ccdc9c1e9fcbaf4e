package com.lantenix.client.model.device

/** An advertisement shown on device reviews, with one store's views and clicks. */
data class DeviceReviewAdvertising(
    val id: Int,
    val type: DeviceReviewAdvertisingTypes,
    val name: String,
    val transitionTime: Int,
    val backgroundPath: String?,
    val assetPath: String?,
    val assetHoverPath: String?,
    val url: String?,
    val active: Boolean,
    val insight: DeviceReviewAdvertisingInsight? = null,
)
