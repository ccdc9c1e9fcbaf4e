package com.lantenix.apiclient

import com.devit.checkin.server.ServerConfig
import com.lantenix.server.url.LanteNixEnvironmentUrls
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID

/** Where the tests find the stand-in back end that stubs/server/start.sh started. */
object StandIn {
    val url = "http://127.0.0.1:${System.getenv("STANDIN_PORT") ?: "5050"}"
    val urls = LanteNixEnvironmentUrls(url)
    val authApiKey = System.getenv("STANDIN_AUTH_API_KEY") ?: "standin-auth-key"

    /** The GraphQL back end and both REST hosts are served on one port. */
    val serverConfig = ServerConfig(url, url, url, authApiKey)

    /** A key no other test run has used, for rows the stand-in keeps between runs. */
    fun uid(prefix: String) = "$prefix-${UUID.randomUUID()}"

    /** Posts raw GraphQL (rows the client has no call for) to the stand-in; fails on an error, else returns its data. */
    fun graphql(query: String, variables: JsonObject? = null): JsonObject {
        val body = buildJsonObject { put("query", query); if (variables != null) put("variables", variables) }.toString()
        val request = HttpRequest.newBuilder(URI("$url/graphql")).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        val answer = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
        val json = Json.parseToJsonElement(answer).jsonObject
        check("errors" !in json) { answer }
        return json["data"]!!.jsonObject
    }
}
