/*
 * Tests how GraphileApiClient and createHttpClient put auth headers on requests, refresh a Client
 * token after an auth failure, and follow URLs held in a StateFlow. FakeHost replies in order and
 * records each request's headers. The last test uses the StandIn server.
 */
package com.lantenix.apiclient.base

import com.lantenix.apiclient.FakeHost
import com.lantenix.apiclient.FakeHost.Reply
import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.public_.MigrationClient
import com.lantenix.client.LanteNixClientException
import com.lantenix.server.url.LanteNixEnvironmentUrls
import io.ktor.client.request.get
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ConnectionTest {
    /**
     * An empty migration history, so getMigrationData gets a valid answer.
     */
    private val noMigrations = Reply(200, """{"data":{"dataMigrationHistories":{"nodes":[]}}}""")

    @Test
    fun `each auth kind puts its own header on GraphQL and REST requests`() = runBlocking {
        val auths = listOf(
            Triple(LanteNixAuth.Client("id-token"), CLIENT_AUTH_HEADER, "id-token"),
            Triple(LanteNixAuth.Server("s2s-token"), SERVER_AUTH_HEADER, "s2s-token"),
            Triple(LanteNixAuth.System("system-token"), SYSTEM_AUTH_HEADER, "system-token"),
        )
        for ((auth, header, token) in auths) {
            // Two replies: one for the GraphQL query and one for the ktor GET.
            FakeHost(noMigrations, Reply(200, "{}")).use { host ->
                MigrationClient(GraphileApiClient(host.urls, auth)).getMigrationData()
                createHttpClient(auth).get(host.url)
                // Both the GraphQL request and the REST request must carry the token under the
                // header for that auth kind.
                host.requests.forEach { assertEquals(listOf(token), it[header]) }
            }
        }
    }

    @Test
    fun `a 401 refreshes the token once and retries with it`() = runBlocking {
        val auth = LanteNixAuth.Client("old")
        val refresher = object : AuthManager {
            override suspend fun signInWithRefreshToken() = "new"
        }
        FakeHost(Reply(401, ""), noMigrations).use { host ->
            assertEquals(emptyList<Any>(), MigrationClient(GraphileApiClient(host.urls, auth, refresher)).getMigrationData())
            assertEquals(listOf(listOf("old"), listOf("new")), host.requests.map { it["Authorization"] })
            assertEquals("new", auth.idToken)
        }
    }

    @Test
    fun `a failed refresh returns the 403 without a retry`() = runBlocking {
        val refresher = object : AuthManager {
            override suspend fun signInWithRefreshToken(): String? = null
        }
        // The refresher returns null, so there is no retry: the single request's 403 reaches the
        // caller as an Http error with its body.
        FakeHost(Reply(403, "denied")).use { host ->
            val client = MigrationClient(GraphileApiClient(host.urls, LanteNixAuth.Client("old"), refresher))
            val error = assertThrows<LanteNixClientException.Server.Http> { runBlocking { client.getMigrationData() } }
            assertEquals("denied", error.body)
            assertEquals(1, host.requests.size)
        }
    }

    @Test
    fun `the StateFlow client follows a change of URLs`() = runBlocking<Unit> {
        // Nothing listens on port 1 of loopback, so the first call is a network error.
        val urls = MutableStateFlow(LanteNixEnvironmentUrls("http://127.0.0.1:1"))
        val graphileApiClient = GraphileApiClient(urls, LanteNixAuth.Client())
        val first = graphileApiClient.graphileClient
        assertThrows<LanteNixClientException.Network> { runBlocking { MigrationClient(graphileApiClient).getMigrationData() } }
        urls.value = StandIn.urls
        // The client is rebuilt after the URL change without blocking, so wait up to five seconds
        // for a new instance.
        withTimeout(5_000) { while (graphileApiClient.graphileClient === first) delay(10) }
        // Once rebuilt, it gives the same migration data as a client made directly on the StandIn
        // URLs.
        assertEquals(MigrationClient(GraphileApiClient(StandIn.urls, LanteNixAuth.Client())).getMigrationData(),
            MigrationClient(graphileApiClient).getMigrationData())
    }
}
