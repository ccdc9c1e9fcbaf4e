/*
 * Checks LanteNixClient components built by create. Each component keeps one scoped ApolloClient
 * that all its sub-clients share, and no other component shares it. setIdToken changes the token a
 * Client auth sends, and adminOrError passes only server and system auth. A 401 makes the
 * component's Apollo client refresh the token through AuthManager and retry.
 */
package com.lantenix.apiclient

import com.apollographql.apollo.ApolloClient
import com.lantenix.apiclient.FakeHost.Reply
import com.lantenix.apiclient.base.AuthManager
import com.lantenix.apiclient.base.LanteNixAuth
import kotlinx.coroutines.runBlocking
import me.tatarka.inject.internal.ScopedComponent
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LanteNixClientTest {
    /**
     * An empty apiTokens reply that FakeHost sends for each getApiTokenByApiKey call.
     */
    private val noToken = Reply(200, """{"data":{"apiTokens":{"nodes":[]}}}""")

    /**
     * Reads the ApolloClient held in the component's scope by its class name; this fails if no
     * client has built it yet.
     */
    private fun LanteNixClient.scopedApolloClient() =
        (this as ScopedComponent)._scoped.get<ApolloClient>("com.apollographql.apollo.ApolloClient") { error("not built") }

    @Test
    fun `every component hands out its clients on its own scoped Apollo client`() = runBlocking {
        val first = LanteNixClient::class.create(StandIn.serverConfig)
        val second = LanteNixClient::class.create(StandIn.serverConfig, LanteNixAuth.Server("s2s"), null)
        listOf(first, second).forEach { assertEquals(null, it.externalApiClient.getOrganizationIdByApiKey("unknown")) }
        // Touching the other clients between the two reads must not build a second ApolloClient.
        assertSame(first.scopedApolloClient(), first.apply { subscriptionClient; wePayClient; cprStoreClient; cprColorsClient }.scopedApolloClient())
        assertNotSame(first.scopedApolloClient(), second.scopedApolloClient())
    }

    @Test
    fun `setIdToken changes the token of Client auth and adminOrError passes only server and system auth`() = runBlocking {
        FakeHost(noToken, noToken).use { host ->
            val client = LanteNixClient::class.create(StandIn.serverConfig.copy(basePostgresUrl = host.url))
            client.setIdToken("first")
            client.externalApiClient.getApiTokenByApiKey("key")
            client.setIdToken("second")
            client.externalApiClient.getApiTokenByApiKey("key")
            // Each request carries the token set just before it, so the token is read per request,
            // not once.
            assertEquals(listOf(listOf("first"), listOf("second")), host.requests.map { it["Authorization"] })
        }
        // Built without an auth argument, the component is not admin, so adminOrError throws.
        assertThrows<IllegalStateException> { LanteNixClient::class.create(StandIn.serverConfig).adminOrError() }
        for (auth in listOf(LanteNixAuth.Server("s2s"), LanteNixAuth.System("system"))) {
            val client = LanteNixClient::class.create(StandIn.serverConfig, auth, null)
            assertTrue(client.adminOrError())
            // Server and system tokens can't be changed: setIdToken throws for both.
            assertThrows<IllegalStateException> { client.setIdToken("token") }
        }
    }

    @Test
    fun `the component's Apollo client refreshes the token on a 401`() = runBlocking {
        val auth = LanteNixAuth.Client("old")
        val refresher = object : AuthManager {
            override suspend fun signInWithRefreshToken() = "new"
        }
        // The first reply is the 401; the retried request gets the second reply.
        FakeHost(Reply(401, ""), noToken).use { host ->
            LanteNixClient::class.create(StandIn.serverConfig.copy(basePostgresUrl = host.url), auth, refresher)
                .externalApiClient.getApiTokenByApiKey("key")
            assertEquals(listOf(listOf("old"), listOf("new")), host.requests.map { it["Authorization"] })
            // The refreshed token is written back into the same auth object.
            assertEquals("new", auth.idToken)
        }
    }
}
