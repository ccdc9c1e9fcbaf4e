package com.lantenix.apiclient.core

import com.lantenix.client.model.core.Country
import com.lantenix.service.graphql.fragment.CountryFragment

/**
 * Copies every field one to one, so a null currency prefix or suffix stays null until
 * updateCountryCurrency sends it.
 */
internal fun CountryFragment.toCountry(): Country {
    return Country(
        code = this.code,
        name = this.name,
        flagPath = this.flagPath,
        phoneCode = this.phoneCode,
        phoneNumberDigits = this.phoneNumberDigits,
        zoneId = this.zoneId,
        currencyPrefix = this.currencyPrefix,
        currencySuffix = this.currencySuffix
    )
}
