package com.lantenix.client.model.core

/** A country with its phone and currency conventions. */
data class Country(
    val code: String,
    val name: String,
    val flagPath: String?,
    val phoneCode: String?,
    val phoneNumberDigits: Int?,
    val zoneId: String?,
    val currencyPrefix: String?,
    val currencySuffix: String?,
)
