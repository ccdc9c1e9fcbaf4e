package com.lantenix.apiclient.tradein

import com.lantenix.apiclient.StandIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.int
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * The rows of other folders that trade-ins hang off (organization, country, store, customers,
 * device brand, model and capacity, device tests), made straight through the stand-in's GraphQL.
 */
class Fixtures(val key: String) {
    private val http = HttpClient.newHttpClient()
    private fun gql(q: String): JsonObject {
        val body = Json.encodeToString(JsonObject.serializer(), JsonObject(mapOf("query" to kotlinx.serialization.json.JsonPrimitive(q))))
        val res = http.send(HttpRequest.newBuilder(URI("${StandIn.url}/graphql")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body()
        val json = Json.parseToJsonElement(res).jsonObject
        check("errors" !in json) { res }
        return json["data"]!!.jsonObject
    }
    private fun id(q: String, vararg path: String): Int {
        var o = gql(q)
        for (p in path.dropLast(1)) o = o[p]!!.jsonObject
        return o[path.last()]!!.jsonPrimitive.int
    }
    val brandName = "Acme$key"
    val modelName = "Phone $key"
    val organization = id("mutation { createOrganization(input: {organization: {name: \"Org $key\", type: ENTERPRISE}}) { organization { id } } }", "createOrganization", "organization", "id")
    val country = "Z$key"
    init { gql("mutation { createCountry(input: {country: {code: \"$country\", name: \"Land $key\"}}) { country { code } } }") }
    val store = id("mutation { createStore(input: {store: {name: \"Store $key\", organizationId: $organization, country: \"$country\"}}) { store { id } } }", "createStore", "store", "id")
    fun customer() = id("mutation { createStoreCustomer(input: {storeCustomer: {storeId: $store, name: \"Ann $key\", phoneCode: \"1\", phoneNumber: \"555\"}}) { storeCustomer { id } } }", "createStoreCustomer", "storeCustomer", "id")
    private val brand = id("mutation { createDeviceBrand(input: {deviceBrand: {name: \"$brandName\"}}) { deviceBrand { id } } }", "createDeviceBrand", "deviceBrand", "id")
    val model = id("mutation { createDeviceModel(input: {deviceModel: {id: ${(100000..900000000).random()}, brandId: $brand, name: \"$modelName\", type: SMARTPHONE}}) { deviceModel { id } } }", "createDeviceModel", "deviceModel", "id")
    val capacity = id("mutation { createDeviceModelCapacity(input: {deviceModelCapacity: {modelId: $model, capacity: 128}}) { deviceModelCapacity { id } } }", "createDeviceModelCapacity", "deviceModelCapacity", "id")
    fun deviceTest() = id("mutation { createDeviceTest(input: {deviceTest: {uuid: \"t-$key\", storeId: $store, deviceType: SMARTPHONE, type: ANDROID}}) { deviceTest { id } } }", "createDeviceTest", "deviceTest", "id")
}
