package com.lantenix.client.model.core

/** A user's access to a store of an organization. */
data class StorePermission(
    val userId: String,
    val organizationId: Int,
    val storeId: Int,
)
