package com.lantenix.client.model.checkin

/** One page of a store search and the counts of all it matches. */
data class CountInventoryItems(val counts: CountInventoryItem, val items: List<InventoryItem>)
