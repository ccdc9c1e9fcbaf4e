package com.lantenix.client.model.core

import kotlinx.datetime.Instant

/** A note on a store and who last changed it. */
data class StoreNote(
    val id: Int,
    val note: String,
    val storeId: Int,
    val lastUpdateAt: Instant,
    val lastUpdateBy: String?,
    val email: String,
    val fullName: String,
    val noteType: StoreNoteType,
)
