package com.lantenix.client.model.core

/** A state (region) of a country. */
data class State(
    val id: Int,
    val code: String,
    val name: String,
    val countryCode: String,
)
