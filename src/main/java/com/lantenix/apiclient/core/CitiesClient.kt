/*
 * Wraps GraphQL reads and writes for cities and their states behind suspend functions. Each method
 * sends a query or mutation through the Apollo client, runs it with lanteNixExecute, unwraps the
 * typed payload with lanteNixData and maps the result to CityDb, City or a bare id. The `!!` calls
 * make a method throw when the server returns a null payload or entity. selectOrCreateCity must
 * resolve a state id before it can search for or create the city. The top-level toCity extension
 * turns city fragments into City models.
 */
@file:JvmName("CitiesClientKt")

package com.lantenix.apiclient.core

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.core.City
import com.lantenix.client.model.core.State
import com.lantenix.client.model.cpr.CityDb
import com.lantenix.service.graphql.CreateCityMutation
import com.lantenix.service.graphql.CreateStateMutation
import com.lantenix.service.graphql.DeleteCityByIdMutation
import com.lantenix.service.graphql.FindCityQuery
import com.lantenix.service.graphql.GetCprAllCitiesQuery
import com.lantenix.service.graphql.GetStateByCodeAndCountryCodeQuery
import com.lantenix.service.graphql.type.CityInput
import com.lantenix.service.graphql.type.CreateCityInput
import com.apollographql.apollo.ApolloClient
import com.lantenix.service.graphql.fragment.CityFragment

class CitiesClient(private val graphileApiClient: GraphileApiClient) {

    /**
     * The getter reads the Apollo client from the wrapper on every call instead of caching it.
     */
    private val graphileClient: ApolloClient get() = graphileApiClient.graphileClient

    /**
     * Returns an empty list when either cities or its nodes is null.
     */
    suspend fun getAll(): List<CityDb> {
        return graphileClient
            .query(GetCprAllCitiesQuery())
            .lanteNixExecute()
            .lanteNixData<GetCprAllCitiesQuery.Data>()
            .cities
            ?.nodes
            ?.map {
                // country takes the state's code, and `!!` throws if a node arrives without its
                // state.
                CityDb(
                    id = it.cityFragment.id,
                    name = it.cityFragment.name,
                    stateId = it.cityFragment.stateId,
                    country = it.cityFragment.state!!.code
                )
            }
            ?: emptyList()
    }

    /**
     * Returns the id of the deleted city and throws if the mutation payload or its city is null.
     */
    suspend fun deleteById(cityId: Int): Int {
        return graphileClient
            .mutation(DeleteCityByIdMutation(cityId))
            .lanteNixExecute()
            .lanteNixData<DeleteCityByIdMutation.Data>()
            .deleteCity!!
            .city!!
            .id
    }

    suspend fun create(city: CityDb): Int {
        // Only a positive stateId reaches the server. Zero or negative returns 0 without a
        // request, so a stateId of 0 gives 0.
        return if(city.stateId > 0) {
            graphileClient
                .mutation(CreateCityMutation(createCityInput = CreateCityInput(city = CityInput(name = city.name, stateId = city.stateId))))
                .lanteNixExecute()
                .lanteNixData<CreateCityMutation.Data>()
                .createCity!!
                .city!!
                .cityFragment.id
        } else {
            0
        }
    }

    // Looks up the state (creating it if missing), then the city within it (creating it if missing).
    suspend fun selectOrCreateCity(cityName: String, stateCode: String, stateName: String, countryCode: String): City {
        val res = graphileClient
            .query(GetStateByCodeAndCountryCodeQuery(stateCode, countryCode))
            .lanteNixExecute()
            .lanteNixData<GetStateByCodeAndCountryCodeQuery.Data>()
            .stateByCodeAndCountryCode
            ?.stateFragment

        val state: State =
            if(res != null) State(res.id, res.code, res.name, res.countryCode)
        else {
            val created = graphileClient.mutation(CreateStateMutation(stateCode, stateName, countryCode)).lanteNixExecute().lanteNixData<CreateStateMutation.Data>().createState!!.state!!.stateFragment
                State(created.id, created.code, created.name, created.countryCode)
            }

        // The search is scoped by state.id, so a city with the same name in another state does not
        // match.
        val resCity = graphileClient.query(FindCityQuery(state.id, cityName)).lanteNixExecute().lanteNixData<FindCityQuery.Data>().cities?.nodes?.map {
            it.cityFragment.toCity()
        }

        // If several cities match, the first is returned. A null or empty result leads to creating
        // the city.
        return if(resCity != null && resCity.isNotEmpty()) resCity[0]
        else {
            graphileClient.mutation(CreateCityMutation(createCityInput = CreateCityInput(city = CityInput(name = cityName, stateId = state.id)))).lanteNixExecute().lanteNixData<CreateCityMutation.Data>().createCity!!.city!!.cityFragment.let {
                it.toCity()
            }
        }
    }

}

/**
 * Copies only id, name and stateId from the fragment.
 */
fun CityFragment.toCity(): City = City(
    id = id,
    name = name,
    stateId = stateId
)
