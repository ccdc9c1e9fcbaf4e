/*
 * Runs the auth client against the StandIn server. One test signs up a random e-mail, asks for a
 * custom token for store 1 and signs in with it. The other checks which sign-in failures come back
 * as a SignInResponse.Error value and which are thrown. Each call builds a fresh client through
 * client().
 */
package com.lantenix.apiclient.core

import com.lantenix.apiclient.LanteNixClient
import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.create
import com.lantenix.client.LanteNixClientException
import com.lantenix.client.model.core.SignInResponse
import com.lantenix.client.model.core.UserSignUpRequest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

class AuthClientTest {
    /**
     * Copies the StandIn server config and swaps only the auth API key, so a test can make the
     * server reject the key while every other setting stays the same.
     */
    private fun client(key: String = StandIn.authApiKey) =
        LanteNixClient::class.create(StandIn.serverConfig.copy(authApiKey = key)).authClient

    @Test
    fun signsUpAndSignsInWithACustomToken(): Unit = runBlocking {
        val auth = client()
        assertTrue(auth.signUp(UserSignUpRequest("${UUID.randomUUID()}@example.com", "secret")).userId.isNotEmpty())
        val token = auth.requestCustomToken(storeId = 1).token
        assertTrue(assertInstanceOf(SignInResponse.Success::class.java, auth.signInWithCustomToken(token)).idToken.isNotEmpty())
    }

    @Test
    fun signInErrorBodyIsReturnedWhenItParsesElseTheHttpErrorIsRethrown(): Unit = runBlocking {
        assertEquals(SignInResponse.Error("INVALID_CUSTOM_TOKEN"), client().signInWithCustomToken("unknown"))
        // A wrong key is answered in plain text, which is no SignInResponse.Error.
        val token = client().requestCustomToken().token
        // runCatching turns the thrown failure into a value so its type and body can be checked.
        // If no exception were thrown, exceptionOrNull gives null and assertInstanceOf fails.
        val failure = runCatching { client("wrong").signInWithCustomToken(token) }.exceptionOrNull()
        assertEquals("API key not valid", assertInstanceOf(LanteNixClientException.Server.Http::class.java, failure).body)
    }
}
