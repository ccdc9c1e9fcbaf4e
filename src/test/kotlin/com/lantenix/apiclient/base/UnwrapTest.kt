/*
 * Tests how failures become LanteNixClientException kinds. HTTP error statuses from Apollo and
 * ktor keep the body and mask auth headers in the message. An unreachable host is a network error,
 * and GraphQL errors or a reply with null data are GraphQL errors. stripAccents is checked too.
 */
package com.lantenix.apiclient.base

import com.lantenix.apiclient.FakeHost
import com.lantenix.apiclient.FakeHost.Reply
import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.base.util.stripAccents
import com.lantenix.apiclient.public_.MigrationClient
import com.lantenix.client.LanteNixClientException
import com.lantenix.server.url.LanteNixEnvironmentUrls
import io.ktor.client.request.get
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UnwrapTest {
    /**
     * Uses a known token, so the tests can check that it never appears in error messages.
     */
    private fun migrations(urls: LanteNixEnvironmentUrls) = MigrationClient(GraphileApiClient(urls, LanteNixAuth.Client("secret")))

    @Test
    fun `an HTTP error keeps its body and masks the auth headers`() = runBlocking {
        // Replies go in order: the Apollo call gets the 500 with an Authorization response header,
        // and the two ktor GETs get the 502s.
        FakeHost(Reply(500, "boom", mapOf("Authorization" to "secret")), Reply(502, "bad gateway"), Reply(502, "")).use { host ->
            val apollo = assertThrows<LanteNixClientException.Server.Http> { runBlocking { migrations(host.urls).getMigrationData() } }
            assertEquals("boom", apollo.body)
            // Even the Authorization header that came back in the response is masked in the
            // message.
            assertTrue(apollo.message!!.startsWith("Status: 500") && "Authorization: ●●●●●●" in apollo.message!!)
            val ktor = assertThrows<LanteNixClientException.Server.Http> { runBlocking { createHttpClient(LanteNixAuth.Client("secret")).get(host.url) } }
            assertEquals("bad gateway", ktor.body)
            assertTrue("Authorization: ●●●●●●" in ktor.message!!)
            val server = assertThrows<LanteNixClientException.Server.Http> { runBlocking { createHttpClient(LanteNixAuth.Server("secret")).get(host.url) } }
            assertTrue("$SERVER_AUTH_HEADER: ●●●●●●" in server.message!!)
            // The raw token appears in none of the three messages.
            assertFalse("secret" in apollo.message!! + ktor.message!! + server.message!!)
        }
    }

    @Test
    fun `an unreachable host is a network error`() {
        assertThrows<LanteNixClientException.Network> { runBlocking { migrations(LanteNixEnvironmentUrls("http://127.0.0.1:1")).getMigrationData() } }
    }

    @Test
    fun `GraphQL errors and a reply without data are GraphQL errors`() {
        // updateMigration with -1 is expected to fail on the StandIn server with GraphQL errors.
        val errors = assertThrows<LanteNixClientException.Server.GraphQl> { runBlocking { migrations(StandIn.urls).updateMigration(-1, 1) } }
        assertTrue(errors.message!!.startsWith("The response had errors:"))
        // A 200 reply whose data is null is an error too, not an empty result.
        FakeHost(Reply(200, """{"data":null}""")).use { host ->
            val noData = assertThrows<LanteNixClientException.Server.GraphQl> { runBlocking { migrations(host.urls).getMigrationData() } }
            assertEquals("The response had no data", noData.message)
        }
    }

    @Test
    fun `stripAccents replaces the listed accented letters and keeps everything else`() {
        // Ñ and ñ are kept, and so are spaces, digits and punctuation.
        assertEquals("AOCAOEEU aoeu Ññ 1-2?", "ÃÕÇÁÓÊÉÚ áóéú Ññ 1-2?".stripAccents())
    }
}
