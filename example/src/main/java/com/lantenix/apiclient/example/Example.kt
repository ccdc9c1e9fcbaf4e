/*
 * Drives one pass through the client library against a local server and prints each result. One
 * client built from ServerConfig supplies the auth, external API, subscription and payment
 * clients. The id token from a successful custom-token sign-in is set on that client before the
 * later calls. A separate GraphileApiClient then backs the migration and util clients. Calls run
 * in order inside runBlocking, and any thrown error ends the run.
 */
package com.lantenix.apiclient.example

import com.devit.checkin.server.ServerConfig
import com.lantenix.apiclient.LanteNixClient
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.apiclient.base.util.stripAccents
import com.lantenix.apiclient.create
import com.lantenix.apiclient.public_.MigrationClient
import com.lantenix.apiclient.public_.UtilClient
import com.lantenix.client.model.core.SignInResponse
import com.lantenix.client.model.core.UserSignUpRequest
import com.lantenix.client.model.subscription.SubscriptionPlanType
import com.lantenix.client.model.wepay.WePayLegalEntityDB
import com.lantenix.server.url.LanteNixEnvironmentUrls
import kotlinx.coroutines.runBlocking

/** Runs a few jobs against the stand-in back end (bash stubs/server/start.sh) and prints what they give. */
fun main() = runBlocking {
    // The port defaults to 5050 when STANDIN_PORT is unset, and this one URL is given for all
    // three hosts in ServerConfig.
    val url = "http://127.0.0.1:${System.getenv("STANDIN_PORT") ?: "5050"}"
    // This millisecond timestamp makes the email, API key, legal entity id and migration name
    // differ on each run.
    val now = System.currentTimeMillis()

    // The start: one component hands out the clients, all on one Apollo client.
    val client = LanteNixClient::class.create(ServerConfig(url, url, url, System.getenv("STANDIN_AUTH_API_KEY") ?: "standin-auth-key"))
    val auth = client.authClient
    println("signed up: ${auth.signUp(UserSignUpRequest("example-$now@example.com", "example-password"))}")
    // A custom token for store 1 is exchanged for a sign-in. A failed sign-in is still printed but
    // leaves the id token unset.
    val signIn = auth.signInWithCustomToken(auth.requestCustomToken(storeId = 1).token)
    println("signed in: $signIn")
    (signIn as? SignInResponse.Success)?.let { client.setIdToken(it.idToken) }

    val apiKey = "example-key-$now"
    client.externalApiClient.setApiToken(apiKey, organizationId = 1, userId = "example-owner")
    println("api token: ${client.externalApiClient.getApiTokenByApiKey(apiKey)}")
    println("monthly plans, dearest first: ${client.subscriptionClient.getSubscriptionPlanByType(SubscriptionPlanType.MONTHLY, "example-token")}")
    val email = "example-$now@example.com"
    client.wePayClient.createLegalEntity(WePayLegalEntityDB("le-$now", email, "US", "1", "example-owner"), "example-token")
    println("legal entity: ${client.wePayClient.findLegalEntityByEmail(email, "example-token")}")

    // The GraphQL clients that callers build on a GraphileApiClient.
    val graphileApiClient = GraphileApiClient(LanteNixEnvironmentUrls(url), LanteNixAuth.Client("example-token"))
    val migrations = MigrationClient(graphileApiClient)
    val migration = migrations.createMigration("example-$now", 1)
    println("created migration: $migration")
    // The update reuses the id of the migration created just above.
    println("updated migration: ${migrations.updateMigration(migration.id, 2)}")
    println("migrations recorded: ${migrations.getMigrationData().size}")
    println("sequence moved on: ${UtilClient(graphileApiClient).setNextSequenceValue("public", "data_migration_history", "data_migration_history_id_seq")}")
    println("stripAccents: ${"AÇÃO ÚNICA".stripAccents()}")
}
