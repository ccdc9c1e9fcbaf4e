package com.lantenix.apiclient.example

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.apiclient.base.util.stripAccents
import com.lantenix.apiclient.external.ExternalApiClient
import com.lantenix.apiclient.public_.MigrationClient
import com.lantenix.apiclient.public_.UtilClient
import com.lantenix.server.url.LanteNixEnvironmentUrls
import kotlinx.coroutines.runBlocking

/** Runs a few jobs against the stand-in back end (bash stubs/server/start.sh) and prints what they give. */
fun main() = runBlocking {
    val url = "http://127.0.0.1:${System.getenv("STANDIN_PORT") ?: "5050"}"
    val graphileApiClient = GraphileApiClient(LanteNixEnvironmentUrls(url), LanteNixAuth.Client("example-token"))

    val migrations = MigrationClient(graphileApiClient)
    val migration = migrations.createMigration("example-${System.currentTimeMillis()}", 1)
    println("created migration: $migration")
    println("updated migration: ${migrations.updateMigration(migration.id, 2)}")
    println("migrations recorded: ${migrations.getMigrationData().size}")
    println("sequence moved on: ${UtilClient(graphileApiClient).setNextSequenceValue("public", "data_migration_history", "data_migration_history_id_seq")}")

    val external = ExternalApiClient(graphileApiClient.graphileClient)
    val apiKey = "example-key-${System.currentTimeMillis()}"
    external.setApiToken(apiKey, organizationId = 1, userId = "example-owner")
    println("api token: ${external.getApiTokenByApiKey(apiKey)}")
    println("stripAccents: ${"AÇÃO ÚNICA".stripAccents()}")
}
