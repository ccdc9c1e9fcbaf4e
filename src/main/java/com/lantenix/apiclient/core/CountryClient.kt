/*
 * Reads and updates country records through GraphQL queries and a mutation on the Apollo client
 * held by GraphileApiClient. Each call runs the operation through lanteNixExecute and
 * lanteNixData, then maps every CountryFragment node to a Country with toCountry.
 */
package com.lantenix.apiclient.core

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.core.Country
import com.lantenix.service.graphql.GetCountriesByCodeQuery
import com.lantenix.service.graphql.GetCountriesQuery
import com.lantenix.service.graphql.UpdateCountryCurrencyMutation
import com.apollographql.apollo.ApolloClient
import com.lantenix.service.graphql.fragment.CountryFragment

class CountryClient(private val graphileApiClient: GraphileApiClient) {
    /**
     * A getter rather than a stored value, so each call reads the client from graphileApiClient
     * again.
     */
    private val graphileClient: ApolloClient get()=graphileApiClient.graphileClient

    suspend fun getCountriesByCode(countryCodes: List<String>): List<Country> {
        val data = graphileClient.query(GetCountriesByCodeQuery(countryCodes)).lanteNixExecute().lanteNixData()
        // The countries field is asserted non-null, so a missing field throws NullPointerException
        // rather than giving the empty list getAllCountries returns.
        return data.countries!!.nodes.map { it.countryFragment.toCountry() }
    }

    suspend fun updateCountryCurrency(country: Country): String {
        val data= graphileClient.mutation(UpdateCountryCurrencyMutation(
            code = country.code,
            currencyPrefix = country.currencyPrefix ?: "",
            currencySuffix = country.currencySuffix ?: ""
        )).lanteNixExecute().lanteNixData()
        // Returns the mutation's string result and throws if either the payload or its string is
        // null.
        return data.updateCountryCurrency!!.string!!
    }

    suspend fun getAllCountries(): List<Country> {
        val data= graphileClient.query(GetCountriesQuery()).lanteNixExecute().lanteNixData()
        return data.countries?.nodes?.map { it.countryFragment.toCountry() } ?: listOf()
    }
}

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
