package com.lantenix.client.model.tradeins

import kotlinx.datetime.Instant

/** A trade-in's contract (or terms) signature and its files. */
data class Contract(
    val id: String,
    val tradeinId: Int,
    val signature: String?,
    val signed: Boolean,
    val createdAt: Instant,
    val storeId: Int,
    val files: List<ContractFile> = emptyList(),
)
