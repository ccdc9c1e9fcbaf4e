/*
 * Reads and creates State records through the GraphQL client held by GraphileApiClient, unwrapping
 * each response with lanteNixExecute and lanteNixData and mapping StateFragment to State via
 * toState. selectOrCreateState sends the create mutation only when the code and country lookup
 * finds nothing.
 */
@file:JvmName("StatesClientKt")

package com.lantenix.apiclient.core

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.core.State
import com.lantenix.service.graphql.CreateStateMutation
import com.lantenix.service.graphql.GetAllStatesQuery
import com.lantenix.service.graphql.GetStateByCodeAndCountryCodeQuery
import com.lantenix.service.graphql.fragment.StateFragment

class StatesClient(private val graphileApiClient: GraphileApiClient) {

    /**
     * Reads the client from graphileApiClient on every call instead of caching it.
     */
    private fun getGraphileClient() = graphileApiClient.graphileClient

    suspend fun getAll(): List<State> {
        val query = GetAllStatesQuery()
        val querySnapshot = getGraphileClient().query(query).lanteNixExecute()
        val result = querySnapshot.lanteNixData()

        // A null states or nodes gives an empty list instead of an error.
        return result.states?.nodes?.map { it.stateFragment.toState() } ?: emptyList()
    }

    suspend fun selectOrCreateState(
        stateCode: String,
        stateName: String,
        countryCode: String
    ): State {
        val query = GetStateByCodeAndCountryCodeQuery(code = stateCode, countryCode = countryCode)
        val res = getGraphileClient().query(query).lanteNixExecute().lanteNixData()

        // An existing match returns early, so no mutation is sent for a pair that already exists.
        res.stateByCodeAndCountryCode?.stateFragment?.let {
            return it.toState()
        }

        val mutation = CreateStateMutation(
            code = stateCode,
            name = stateName,
            countryCode = countryCode
        )

        val result = getGraphileClient().mutation(mutation).lanteNixExecute().lanteNixData()

        // Throws NullPointerException if the mutation payload or its state is null.
        return result.createState!!.state!!.stateFragment.toState()
    }

    suspend fun getStateByCodeAndCountryCode(code: String, countryCode:String): State {
        val query = GetStateByCodeAndCountryCodeQuery(code = code, countryCode = countryCode)
        val res  = getGraphileClient().query(query).lanteNixExecute().lanteNixData()

        // Unlike selectOrCreateState, a missing match throws NullPointerException here instead of
        // creating one.
        return res.stateByCodeAndCountryCode!!.stateFragment.toState()

    }


}

/**
 * Arguments are positional, so their order must match State's constructor parameters.
 */
fun StateFragment.toState() = State(
    this.id,
    this.code,
    this.name,
    this.countryCode
)
