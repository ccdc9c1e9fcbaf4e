/*
 * Checks the external API client built by LanteNixClient from StandIn.serverConfig: a registered
 * key reads back with a trimmed owner and resolves to its organization, while an unknown key gives
 * null. A blank owner is rejected with IllegalArgumentException unless the key is an enterprise
 * key, in which case it is stored as null.
 */
package com.lantenix.apiclient.external

import com.lantenix.apiclient.LanteNixClient
import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.create
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ExternalApiClientTest {
    private val client = LanteNixClient::class.create(StandIn.serverConfig).externalApiClient

    @Test
    fun `API keys are registered and looked up`() = runBlocking {
        // Adding nanoTime keeps keys distinct between runs.
        val key = "key-${System.nanoTime()}"
        client.setApiToken(key, 42, userId = "  owner-1 ")
        val token = client.getApiTokenByApiKey(key)!!
        assertEquals(ExternalApiToken(token.id, 42, false, "owner-1"), token)
        assertEquals(42, client.getOrganizationIdByApiKey(key))
        assertNull(client.getOrganizationIdByApiKey("unknown-$key"))
    }

    @Test
    fun `only an enterprise key may have no owner`() = runBlocking {
        // The assertThrows lambda is not a suspend function, so the call needs its own
        // runBlocking.
        assertThrows<IllegalArgumentException> { runBlocking { client.setApiToken("k-${System.nanoTime()}", 1, userId = "  ") } }
        val key = "enterprise-${System.nanoTime()}"
        client.setApiToken(key, 7, isEnterprise = true, userId = " ")
        assertEquals(ExternalApiToken(client.getApiTokenByApiKey(key)!!.id, 7, true, null), client.getApiTokenByApiKey(key))
    }
}
