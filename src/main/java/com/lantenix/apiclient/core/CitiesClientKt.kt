@file:JvmName("CitiesClientKt")

package com.lantenix.apiclient.core

import com.lantenix.client.model.core.City
import com.lantenix.service.graphql.fragment.CityFragment

/**
 * Maps only id, name and stateId; the fragment's state is not used.
 */
fun CityFragment.toCity(): City = City(
    id = id,
    name = name,
    stateId = stateId
)
