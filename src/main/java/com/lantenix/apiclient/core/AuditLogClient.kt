package com.lantenix.apiclient.core

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.core.NotificationResultTypes
import com.lantenix.client.model.core.toGraphQl
import com.lantenix.service.graphql.UpsertAuditLogSmsMutation
import com.apollographql.apollo.ApolloClient

class AuditLogClient(private val graphileApiClient: GraphileApiClient) {
    /**
     * Read through a getter on each access, so it follows whatever client graphileApiClient
     * currently holds.
     */
    private val graphileClient: ApolloClient get() = graphileApiClient.graphileClient

    /**
     * Returns nothing; a failed upsert is thrown to the caller.
     */
    suspend fun upsertAuditLogSms(
        id: String?,
        body: String,
        phoneNumber: String,
        storeId: Int,
        type: NotificationResultTypes,
        error: String? = null
    ) {
        val querySnapshot = graphileClient.mutation(
            UpsertAuditLogSmsMutation(
                id = id,
                body = body,
                phoneNumber = phoneNumber,
                storeId = storeId,
                type = type.toGraphQl(),
                error = error
            )
        ).lanteNixExecute()
        // Only reading the result is guarded; a failure inside lanteNixExecute propagates to the
        // caller, while a failure here is printed and then rethrown.
        try {
            querySnapshot.lanteNixData().upsertAuditLogSmsNotification
        } catch (e: Exception) {
            println(e)
            throw e
        }
    }
}
