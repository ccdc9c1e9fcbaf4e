package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentCashDrawerDB
import com.lantenix.service.graphql.GetPaymentCashDrawByIdQuery
import com.lantenix.service.graphql.GetPaymentCashDrawByStoreIdQuery
import com.lantenix.service.graphql.GetPaymentCashDrawersQuery
import com.lantenix.service.graphql.UpdatePaymentCashDrawMutation
import com.lantenix.service.graphql.fragment.PaymentCashDrawFragment
import com.lantenix.service.graphql.type.PaymentCashDrawerPatch
import com.lantenix.service.graphql.type.UpdatePaymentCashDrawerInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant

// Cash drawer operations through the GraphQL client.
object PaymentClient {

//    cash drawer

    suspend fun updateCashDrawerById(
        id: Int, name: String, description: String, active: Boolean, enabled: Boolean
    ) : PaymentCashDrawerDB? {
        // Every field is wrapped with presentIfNotNull, and none of these parameters can be null,
        // so all four are always sent and overwrite the stored values. A partial update is not
        // possible through this method.
        val updated = getGraphileClient().mutation(
            UpdatePaymentCashDrawMutation(
                UpdatePaymentCashDrawerInput(
                    patch = PaymentCashDrawerPatch(
                        active= Optional.presentIfNotNull(active),
                        enabled = Optional.presentIfNotNull(enabled),
                        name = Optional.presentIfNotNull(name),
                        description = Optional.presentIfNotNull(description),
                    ),
                    id = id
                )
            )
        ).lanteNixExecute()

        // Returns null when the mutation yields no drawer, for example when no drawer has this id.
        return updated.lanteNixData().updatePaymentCashDrawer?.paymentCashDrawer?.paymentCashDrawFragment?.toPaymentCashDrawerDB();
    }

    suspend fun getCashDrawerById(id: Int) : PaymentCashDrawerDB? {
        val queryData = getGraphileClient().query(
            GetPaymentCashDrawByIdQuery(
                id,
            )
        ).lanteNixExecute()

        // Null when no drawer exists for this id.
        return queryData.lanteNixData().paymentCashDrawer?.paymentCashDrawFragment?.toPaymentCashDrawerDB()
    }

    suspend fun getCashDrawersByStoreId(storeId: Int): List<PaymentCashDrawerDB> {
        val queryData = getGraphileClient().query(
            GetPaymentCashDrawByStoreIdQuery(
                storeId
            )
        ).lanteNixExecute()

        val paymentCashDrawerDBList = mutableListOf<PaymentCashDrawerDB>()
        val nodes = queryData.lanteNixData().paymentCashDrawers?.nodes
        // Both a missing connection and an empty node list give an empty list, never null.
        if (nodes.isNullOrEmpty()) return paymentCashDrawerDBList.toList()


        // Order follows the nodes as returned by the query; nothing is sorted or de-duplicated
        // here.
        nodes.forEach { node ->
            paymentCashDrawerDBList.add(node.paymentCashDrawFragment.toPaymentCashDrawerDB())
        }

        return paymentCashDrawerDBList
    }
    suspend fun getCashDrawers(): List<PaymentCashDrawerDB> {
        val queryData = getGraphileClient().query(
            GetPaymentCashDrawersQuery()
        ).lanteNixExecute()


        val paymentCashDrawerDBList = mutableListOf<PaymentCashDrawerDB>()
        val nodes = queryData.lanteNixData().paymentCashDrawers?.nodes
        // Same rule as the store query: missing or empty nodes give an empty list.
        if (nodes.isNullOrEmpty()) return paymentCashDrawerDBList.toList()


        nodes.forEach { node ->
            paymentCashDrawerDBList.add(node.paymentCashDrawFragment.toPaymentCashDrawerDB())
        }

        return paymentCashDrawerDBList
    }
}

/**
 * Maps the shared GraphQL fragment to the client model. Timestamps go through toString() and
 * Instant.parse, so they must be in ISO-8601 form; a value that isn't throws. A null updateTime
 * stays null.
 */
private fun PaymentCashDrawFragment.toPaymentCashDrawerDB() = PaymentCashDrawerDB(
    id = id,
    active = active,
    enabled = enabled,
    name = name,
    description = description,
    organizationId = organizationId,
    storeId = storeId,
    createTime = Instant.parse(createTime.toString()),
    updateTime = updateTime?.let { Instant.parse(it.toString()) },
)
