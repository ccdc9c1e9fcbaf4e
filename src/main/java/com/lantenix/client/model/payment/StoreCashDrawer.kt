package com.lantenix.client.model.payment

/** A cash drawer of a store. */
data class StoreCashDrawer(
    val id: Int,
    val active: Boolean,
    val enabled: Boolean,
    val name: String?,
    val description: String?,
)
