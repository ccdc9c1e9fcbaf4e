package com.lantenix.client.model.checkin

/** A table filter a store saved for one feature's list; [data] holds what it filters by. */
data class TableFilter(
    val id: Int,
    val storeId: Int,
    val type: CheckinTableFilterTypes,
    val feature: CheckinFeatureTypes,
    val archived: Boolean = false,
    val data: TableFilterItem? = null,
)
