package com.lantenix.client.model.checkin

/** A kind of part a store names itself, for its items of no known part type. */
data class InventoryItemOtherPart(val id: Int, val storeId: Int, val category: CheckinInventoryCategories, val name: String)
