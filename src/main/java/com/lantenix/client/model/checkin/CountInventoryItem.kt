package com.lantenix.client.model.checkin

/** The counts and averages of the items a store search matches. */
data class CountInventoryItem(
    val totalRows: Int,
    val totalInOrders: Int,
    val totalOnShelf: Int,
    val averageUnitCost: Double,
    val averageSellingPrice: Double,
)
