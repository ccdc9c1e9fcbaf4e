/*
 * Reads, creates and updates data-migration history records through GraphQL operations on the
 * Apollo client held by the injected GraphileApiClient. Each method sends one operation, passes it
 * through lanteNixExecute and lanteNixData, then force-unwraps the nested payload into
 * MigrationData, so a null payload throws NullPointerException.
 */
package com.lantenix.apiclient.public_

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.public_.MigrationData
import com.lantenix.service.graphql.CreateMigrationMutation
import com.lantenix.service.graphql.GetMigrationsQuery
import com.lantenix.service.graphql.UpdateMigrationMutation
import com.apollographql.apollo.ApolloClient

class MigrationClient(private val graphileApiClient: GraphileApiClient) {
    /**
     * The getter reads graphileApiClient.graphileClient on every access instead of storing it, so
     * each call uses whatever client the wrapper holds then.
     */
    private val graphileClient: ApolloClient
        get() = graphileApiClient.graphileClient

    suspend fun getMigrationData(): List<MigrationData> {
        val res = graphileClient.query(GetMigrationsQuery())
            .lanteNixExecute()
            .lanteNixData()

        // The result keeps the order of nodes in the response, and an empty nodes list gives an
        // empty list.
        return (res.dataMigrationHistories!!.nodes.map { it ->
            MigrationData(
                it.id, it.name, it.version
            )
        })
    }

    suspend fun createMigration(
        name: String, version: Int
    ): MigrationData {
        val res = graphileClient.mutation(
            CreateMigrationMutation(
                name, version
            )
        )
            .lanteNixExecute()
            .lanteNixData()

        val data = res.createDataMigrationHistory!!.dataMigrationHistory!!
        return MigrationData(data.id, data.name, data.version)
    }

    /**
     * Only id and version are sent; the returned name comes from the server's response.
     */
    suspend fun updateMigration(id: Int, version: Int): MigrationData {
        val res = graphileClient.mutation(
            UpdateMigrationMutation(
                id, version
            )
        )
            .lanteNixExecute()
            .lanteNixData()

        val data = res.updateDataMigrationHistory!!.dataMigrationHistory!!
        return MigrationData(data.id, data.name, data.version)
    }
}
