package com.lantenix.client.model.tradeins

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A file of a trade-in contract, uploaded or still to upload. */
@Serializable
data class ContractFile(
    val id: String,
    val contractId: String,
    val fileName: String,
    val uploaded: Boolean,
    val uploadedAt: Instant?,
    val createdAt: Instant,
    val storeId: Int,
)
