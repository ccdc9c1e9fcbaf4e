package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.CheckoutSession
import com.lantenix.client.model.stripe.StripeCheckoutSessionModeTypes
import com.lantenix.client.model.stripe.StripeCheckoutSessionPaymentStatus
import com.lantenix.client.model.stripe.StripeCheckoutSessionStatus
import com.lantenix.service.graphql.GetStripeCheckoutSessionByPaymentStatusQuery
import com.lantenix.service.graphql.GetStripeCheckoutSessionByStatusQuery
import com.lantenix.service.graphql.GetStripeCheckoutSessionByUserIdQuery
import com.lantenix.service.graphql.GetStripeCheckoutSessionsByCustomerIdQuery
import com.lantenix.service.graphql.type.StripeCheckoutSessionPaymentStatus as GraphileCheckoutSessionPaymentStatus
import com.lantenix.service.graphql.type.StripeCheckoutSessionStatus as GraphileCheckoutSessionStatus
import kotlinx.datetime.Instant

/**
 * All four lookups run the same mapping from the shared session fragment to CheckoutSession, so a
 * field added to the model must be added in each of them.
 */
class StripeClient {

    /**
     * Returns sessions in the order the query returns them; no sorting or de-duplication happens
     * here.
     */
    suspend fun getCheckoutSessionsByCustomerId(customerId: String): List<CheckoutSession> {
        // Every step is null-safe, so a missing client, a failed execute or absent data all end in
        // an empty list rather than an exception; callers cannot tell "no sessions" from "no
        // client".
        val response =  getGraphileClient()?.query(GetStripeCheckoutSessionsByCustomerIdQuery(customerId))
            ?.lanteNixExecute()?.lanteNixData()?.stripeCheckoutSessions

        // Null and empty nodes both return an empty list, so the map below only runs when at least
        // one node exists.
        return if(response?.nodes.isNullOrEmpty()) {
            listOf()
        } else {
            response?.nodes?.map { node->
                val session = node.stripeCheckoutSessionFragment
                CheckoutSession(
                    session.id,
                    session.customerId,
                    session.email,
                    StripeCheckoutSessionModeTypes.toEnumType(session.mode.name),
                    StripeCheckoutSessionStatus.toEnumType(session.status.name),
                    session.subscriptionId,
                    session.setupIntentId,
                    session.paymentIntentId,
                    StripeCheckoutSessionPaymentStatus.toEnumType(session.paymentStatus.name),
                    session.userId,
                    session.accountId,
                    Instant.parse(session.createTime.toString()),
                    session.updateTime?.let { Instant.parse(it.toString()) },
                    session.referenceId,
                    session.metadata
                )
            } ?: listOf()
        }
    }

    suspend fun getCheckoutSessionsByUserId(userId: String): List<CheckoutSession> {
        val response =  getGraphileClient()?.query(GetStripeCheckoutSessionByUserIdQuery(userId))?.
        lanteNixExecute()?.
        lanteNixData()?.stripeCheckoutSessions

        return if(response?.nodes.isNullOrEmpty()) {
            listOf()
        } else {
            response?.nodes?.map { node->
               val session = node.stripeCheckoutSessionFragment
                CheckoutSession(
                    session.id,
                    session.customerId,
                    session.email,
                    StripeCheckoutSessionModeTypes.toEnumType(session.mode.name),
                    StripeCheckoutSessionStatus.toEnumType(session.status.name),
                    session.subscriptionId,
                    session.setupIntentId,
                    session.paymentIntentId,
                    StripeCheckoutSessionPaymentStatus.toEnumType(session.paymentStatus.name),
                    session.userId,
                    session.accountId,
                    Instant.parse(session.createTime.toString()),
                    session.updateTime?.let { Instant.parse(it.toString()) },
                    session.referenceId,
                    session.metadata
                )
            } ?: listOf()
        }
    }

    suspend fun getCheckoutSessionsByStatus(status: StripeCheckoutSessionStatus): List<CheckoutSession> {
        // valueOf maps by constant name, so this enum and the GraphQL status enum must keep
        // identical names; a name missing on the GraphQL side throws IllegalArgumentException
        // before any query is sent.
        val response =  getGraphileClient()?.query(GetStripeCheckoutSessionByStatusQuery(GraphileCheckoutSessionStatus.valueOf(status.name)))
            ?.lanteNixExecute()?.lanteNixData()?.stripeCheckoutSessions

        return if(response?.nodes.isNullOrEmpty()) {
            listOf()
        } else {
            response?.nodes?.map { node->
                val session = node.stripeCheckoutSessionFragment
                CheckoutSession(
                    session.id,
                    session.customerId,
                    session.email,
                    StripeCheckoutSessionModeTypes.toEnumType(session.mode.name),
                    StripeCheckoutSessionStatus.toEnumType(session.status.name),
                    session.subscriptionId,
                    session.setupIntentId,
                    session.paymentIntentId,
                    StripeCheckoutSessionPaymentStatus.toEnumType(session.paymentStatus.name),
                    session.userId,
                    session.accountId,
                    Instant.parse(session.createTime.toString()),
                    session.updateTime?.let { Instant.parse(it.toString()) },
                    session.referenceId,
                    session.metadata
                )
            } ?: listOf()
        }
    }

    suspend fun getCheckoutSessionByPaymentStatus(status: StripeCheckoutSessionPaymentStatus): List<CheckoutSession> {
        // Same name-matching rule as the status query: valueOf throws IllegalArgumentException if
        // the GraphQL payment-status enum lacks a constant with this exact name.
        val response =  getGraphileClient()?.query(GetStripeCheckoutSessionByPaymentStatusQuery(GraphileCheckoutSessionPaymentStatus.valueOf(status.name)))
            ?.lanteNixExecute()?.lanteNixData()?.stripeCheckoutSessions

        // Unlike the other lookups, the elvis applies to the whole if-expression, but the result
        // is the same: an empty list when nothing comes back.
        return if(response?.nodes.isNullOrEmpty()) {
            listOf()
        } else {
            response?.nodes?.map { node->
                val session = node.stripeCheckoutSessionFragment
                CheckoutSession(
                    session.id,
                    session.customerId,
                    session.email,
                    StripeCheckoutSessionModeTypes.toEnumType(session.mode.name),
                    StripeCheckoutSessionStatus.toEnumType(session.status.name),
                    session.subscriptionId,
                    session.setupIntentId,
                    session.paymentIntentId,
                    StripeCheckoutSessionPaymentStatus.toEnumType(session.paymentStatus.name),
                    session.userId,
                    session.accountId,
                    Instant.parse(session.createTime.toString()),
                    session.updateTime?.let { Instant.parse(it.toString()) },
                    session.referenceId,
                    session.metadata
                )
            }
        } ?: listOf()
    }
}
