package com.lantenix.client.model.tradeins

import com.lantenix.client.model.core.User
import kotlinx.datetime.Instant

/** One entry of a trade-in's activity feed, with the item that tells what happened. */
data class BuyBackActivityFeed(
    val id: String,
    val tradeInId: Int,
    val createdAt: Instant,
    val data: BuyBackActivityFeedItem,
    val storeId: Int,
    val user: User?,
)
