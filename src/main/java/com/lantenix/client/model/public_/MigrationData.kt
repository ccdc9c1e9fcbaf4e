package com.lantenix.client.model.public_

/** One row of the data migration history. */
data class MigrationData(
    val id: Int,
    val name: String,
    val version: Int,
)
