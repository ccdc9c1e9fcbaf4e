package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.CheckoutSession
import com.lantenix.client.model.stripe.StripeCheckoutSessionModeTypes
import com.lantenix.client.model.stripe.StripeCheckoutSessionPaymentStatus
import com.lantenix.client.model.stripe.StripeCheckoutSessionStatus
import com.lantenix.service.graphql.CreateStripeCheckoutSessionMutation
import com.lantenix.service.graphql.GetStripeCheckoutSessionByIdQuery
import java.util.concurrent.CancellationException
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class StripeClient {

    suspend fun createCheckoutSession(
        id: String,
        accountId: String,
        customerId: String? = null,
        email: String? = null,
        mode: StripeCheckoutSessionModeTypes,
        status: StripeCheckoutSessionStatus,
        paymentStatus: StripeCheckoutSessionPaymentStatus,
        userId: String? = null,
        referenceId: String? = null,
        metadata: JsonElement? = null
    ): CheckoutSession {
        // Idempotent by id: an existing session is returned as stored, and none of the other
        // arguments are compared with it or written.
        getCheckoutSessionById(id)?.let { return it }

        return try {
            val graphileClient = getGraphileClient()
            // The client enums are converted by name, so valueOf throws IllegalArgumentException
            // if a constant is missing from the GraphQL type; that is rethrown because it is not a
            // duplicate-key error.
            val response = graphileClient.mutation(
                CreateStripeCheckoutSessionMutation(
                    id = id,
                    accountId = accountId,
                    customerId = customerId,
                    mode = com.lantenix.service.graphql.type.StripeCheckoutSessionModeTypes.valueOf(mode.toString()),
                    status = com.lantenix.service.graphql.type.StripeCheckoutSessionStatus.valueOf(status.toString()),
                    paymentStatus = com.lantenix.service.graphql.type.StripeCheckoutSessionPaymentStatus.valueOf(paymentStatus.toString()),
                    userId = userId,
                    email = email,
                    referenceId = referenceId,
                    metadata = metadata ?: JsonObject(emptyMap())
                )
            ).lanteNixExecute()

            // If the mutation yields no fragment, the row is read back by id before giving up, and
            // an error is raised only when neither path finds it.
            response.lanteNixData()
                .createStripeCheckoutSession
                ?.stripeCheckoutSession
                ?.stripeCheckoutSessionFragment
                ?.run {
                    // The created session leaves out paymentIntentId, subscriptionId,
                    // setupIntentId and updateTime, so it carries fewer fields than one read
                    // through getCheckoutSessionById.
                    CheckoutSession(
                        id = this.id,
                        stripeCustomerId = this.customerId,
                        email = this.email,
                        mode = StripeCheckoutSessionModeTypes.toEnumType(this.mode.name),
                        status = StripeCheckoutSessionStatus.toEnumType(this.status.name),
                        paymentStatus = StripeCheckoutSessionPaymentStatus.toEnumType(this.paymentStatus.name),
                        userId = this.userId,
                        accountId = this.accountId,
                        createTime = Instant.parse(this.createTime.toString()),
                        referenceId = this.referenceId,
                        metadata = this.metadata
                    )
                }
                ?: getCheckoutSessionByIdAfterDuplicate(id)
                ?: error("Failed to create Stripe checkout session $id")
        } catch (error: Throwable) {
            // Cancellation must propagate unchanged so the coroutine stops; it is rethrown before
            // any duplicate-key check can turn it into a returned session.
            if (error is CancellationException) {
                throw error
            }
            // Only a primary-key clash on stripe_checkout_sessions is treated as recoverable, for
            // example when another caller inserted the same id after the lookup above; every other
            // failure is rethrown.
            if (!isDuplicateGraphPrimaryKeyError(error, "stripe_checkout_sessions")) {
                throw error
            }

            // The row already exists under this id: return the stored session instead.
            getCheckoutSessionByIdAfterDuplicate(id) ?: throw error
        }
    }

    /**
     * Returns null when no row matches; if several nodes come back, only the first is used.
     */
    suspend fun getCheckoutSessionById(id: String): CheckoutSession? {
        val response = getGraphileClient()
            .query(GetStripeCheckoutSessionByIdQuery(id))
            .lanteNixExecute()
        return response.lanteNixData()
            .stripeCheckoutSessions
            ?.nodes
            ?.firstOrNull()
            ?.stripeCheckoutSessionFragment
            ?.run {
                CheckoutSession(
                    id = this.id,
                    stripeCustomerId = this.customerId,
                    email = this.email,
                    mode = StripeCheckoutSessionModeTypes.toEnumType(this.mode.name),
                    status = StripeCheckoutSessionStatus.toEnumType(this.status.name),
                    paymentIntentId = this.paymentIntentId,
                    subscriptionId = this.subscriptionId,
                    setupIntentId = this.setupIntentId,
                    paymentStatus = StripeCheckoutSessionPaymentStatus.toEnumType(this.paymentStatus.name),
                    userId = this.userId,
                    createTime = Instant.parse(this.createTime.toString()),
                    updateTime = this.updateTime?.let { Instant.parse(it.toString()) },
                    accountId = this.accountId,
                    referenceId = this.referenceId,
                    metadata = this.metadata
                )
            }
    }

}
