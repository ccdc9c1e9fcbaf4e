package com.lantenix.client.model.core

/** A city within a state. */
data class City(
    val id: Int,
    val name: String,
    val stateId: Int,
)
