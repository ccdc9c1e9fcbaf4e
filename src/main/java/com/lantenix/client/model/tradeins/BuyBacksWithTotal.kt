package com.lantenix.client.model.tradeins

/** One page of trade-ins and the number of all that match. */
data class BuyBacksWithTotal(val buyBacks: List<BuyBack>, val totalCount: Int)
