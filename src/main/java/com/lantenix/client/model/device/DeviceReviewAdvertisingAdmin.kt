package com.lantenix.client.model.device

/** An advertisement with the views and clicks of every store. */
data class DeviceReviewAdvertisingAdmin(
    val id: Int,
    val type: DeviceReviewAdvertisingTypes,
    val name: String,
    val transitionTime: Int,
    val backgroundPath: String?,
    val assetPath: String?,
    val assetHoverPath: String?,
    val url: String?,
    val active: Boolean,
    val insights: List<DeviceReviewAdvertisingInsight>,
)
