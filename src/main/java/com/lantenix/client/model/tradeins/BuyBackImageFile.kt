package com.lantenix.client.model.tradeins

import kotlinx.serialization.Serializable

/** A photo uploaded for a trade-in activity feed entry. */
@Serializable
data class BuyBackImageFile(
    val id: String,
    val activityFeedId: String,
    val fileName: String,
    val type: BuybackImageType?,
    val uploaded: Boolean,
    val storeId: Int,
)
