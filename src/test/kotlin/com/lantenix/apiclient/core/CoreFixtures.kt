package com.lantenix.apiclient.core

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.client.model.core.Store
import com.lantenix.client.model.core.User
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import kotlin.random.Random

/** Stand-in rows for the core tests; the stand-in runs a request as the user its token names. */
internal object Core {
    fun api(token: String = "core-tests") = GraphileApiClient(StandIn.urls, LanteNixAuth.Client(token))
    val api = api()
    val organizations = OrganizationClient(api)
    val stores = StoreClient(api)
    val users = UserClient(api)
    fun uid() = UUID.randomUUID().toString().take(8)
    fun mysqlId() = Random.nextInt(1_000_000, Int.MAX_VALUE)

    suspend fun us() = CountryClient(api).getCountriesByCode(listOf("US")).single()
    suspend fun organization() = organizations.createOrganization("Org ${uid()}")
    suspend fun store(organizationId: Int, name: String = "Store ${uid()}") =
        organizations.createStore(Store(0, organizationId, name, country = us(), zoneId = "America/Chicago"))
    suspend fun user(id: String = "user-${uid()}", firstName: String = "Ann") =
        User(id, "$id@example.com", firstName, "Lee", "+1", Random.nextLong(1_000_000_000, 9_999_999_999).toString())
            .also { users.createOrUpdateUser(it) }

    /** Writes rows the client has no call for (the stand-in's own create/update mutations). */
    fun graphql(query: String): JsonObject {
        val body = buildJsonObject { put("query", query) }.toString()
        val request = HttpRequest.newBuilder(URI("${StandIn.url}/graphql")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        val answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
        return Json.parseToJsonElement(answer) as JsonObject
    }
}
