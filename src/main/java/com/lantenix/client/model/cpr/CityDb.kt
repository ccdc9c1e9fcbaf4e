package com.lantenix.client.model.cpr

/** A city for the CPR sites; country holds the code of the city's state. */
data class CityDb(
    val id: Int,
    val name: String,
    val stateId: Int,
    val country: String,
)
