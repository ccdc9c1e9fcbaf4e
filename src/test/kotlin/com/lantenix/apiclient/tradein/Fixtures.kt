package com.lantenix.apiclient.tradein

import com.lantenix.apiclient.StandIn.graphql
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The rows of other areas that trade-ins hang off (organization, country, store, customers,
 * device brand, model and capacity, device tests), made straight through the stand-in's GraphQL.
 */
class Fixtures(val key: String) {
    /** Creates a row of the type (its GraphQL field name) with the fields given and returns its id. */
    private fun create(type: String, fields: String): Int =
        graphql("mutation { create${type.replaceFirstChar { it.uppercase() }}(input: {$type: {$fields}}) { $type { id } } }")
            .values.single().jsonObject[type]!!.jsonObject["id"]!!.jsonPrimitive.int

    val brandName = "Acme$key"
    val modelName = "Phone $key"
    val country = "Z$key"
    val organization = create("organization", "name: \"Org $key\", type: ENTERPRISE")
    val store = graphql("mutation { createCountry(input: {country: {code: \"$country\", name: \"Land $key\", zoneId: \"UTC\"}}) { clientMutationId } }")
        .let { create("store", "name: \"Store $key\", organizationId: $organization, country: \"$country\"") }
    fun customer() = create("storeCustomer", "storeId: $store, name: \"Ann $key\", phoneCode: \"1\", phoneNumber: \"555\"")
    private val brand = create("deviceBrand", "name: \"$brandName\"")
    val model = create("deviceModel", "id: ${(100000..900000000).random()}, brandId: $brand, name: \"$modelName\", type: SMARTPHONE")
    val capacity = create("deviceModelCapacity", "modelId: $model, capacity: 128")
    fun deviceTest() = create("deviceTest", "uuid: \"t-$key\", storeId: $store, deviceType: SMARTPHONE, type: ANDROID")
}
