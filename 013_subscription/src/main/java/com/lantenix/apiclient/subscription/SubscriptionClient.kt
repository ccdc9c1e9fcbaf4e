package com.lantenix.apiclient.subscription

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionDB
import com.lantenix.client.model.subscription.SubscriptionStatus
import com.lantenix.service.graphql.CreateSubscriptionMutation
import com.lantenix.service.graphql.UpdateStatusSubscriptionMutation
import com.lantenix.service.graphql.UpdateSubscriptionMutation
import com.lantenix.service.graphql.type.SubscriptionProviderTypes
import com.lantenix.service.graphql.type.SubscriptionStatusTypes
import com.apollographql.apollo.ApolloClient

import kotlinx.datetime.Instant

import me.tatarka.inject.annotations.Inject

@Inject
class SubscriptionClient(
    private val graphileClient: ApolloClient
) {

    /**
     * Builds a fresh client per call from the injected one, so headers never leak between
     * requests.
     */
    private fun getClientWithSecurity(
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null
    ): ApolloClient {
        // A null token still sends an Authorization header with an empty value rather than
        // omitting it.
        val client = graphileClient.newBuilder().addHttpHeader("Authorization", tokenAuth ?: "")
        // Store and organization headers are sent only for plain users with at least one of the
        // two ids set. Each header is then added only when its own id is non-null.
        if (plainUser == true && (securityValuesLanteNixPlain?.storeId != null || securityValuesLanteNixPlain?.organizationId != null)) {
            securityValuesLanteNixPlain.storeId?.let { client.addHttpHeader("storeId", it.toString()) }
            securityValuesLanteNixPlain.organizationId?.let { client.addHttpHeader("organizationId", it.toString()) }
        }
        // The server-to-server key header is added only when a key is passed. Only
        // updateSubscription passes one, so the other calls never send it.
        if (serverSecretKey != null) {
            client.addHttpHeader("X-AC-S2S", serverSecretKey)
        }
        return client.build()
    }
    
    /**
     * This creates the subscription at Database
     * returns the internal ID of the newly created subscription
     */
    suspend fun createSubscription(
        subscription: SubscriptionDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): Int {

        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)

        val mutation =
            CreateSubscriptionMutation(
                planId = subscription.planId,
                status = SubscriptionStatusTypes.safeValueOf(subscription.status.name),
                startTime = subscription.startTime!!,
                storeId = subscription.storeId,
                organizationId = subscription.organizationId,
                userId = subscription.userId,
                provider = SubscriptionProviderTypes.safeValueOf(subscription.provider.name)
            )

        // Throws a NullPointerException if the server returns no payload or no subscription.
        val subscriptionCreated = client
            .mutation(mutation)
            .lanteNixExecute()
            .lanteNixData()
            .createSubscription!!.subscription!!

        return subscriptionCreated.id
    }

    /**
     * This updates subscription status at Database.
     * To activate or cancel this function should be used 
     */
    suspend fun updateStatusSubscription(
        subscription: SubscriptionDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): SubscriptionDB {

        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)

        println("----update Subscription$subscription")

        val mutation =
            UpdateStatusSubscriptionMutation(
                status = SubscriptionStatusTypes.safeValueOf(subscription.status.name),
                requestCancelTime = subscription.cancelTime,
                id = subscription.id!!
            )

        val subscriptionUpdated = client
            .mutation(mutation)
            .lanteNixExecute()
            .lanteNixData()
            .updateSubscription!!.subscription!!

        // The result merges two sources: status, cancelTime and updateTime come from the server
        // response, and every other field is copied from the argument. Because nextBillingTime and
        // planOverride are copied from the argument, a server-side change to them is not reflected
        // here.
        return SubscriptionDB(
            id = subscription.id,
            planId = subscription.planId,
            subscriptionFacilitatorId = subscription.subscriptionFacilitatorId,
            provider = subscription.provider,
            startTime = Instant.parse(subscription.startTime.toString()),
            nextBillingTime = subscription.nextBillingTime?.let { Instant.parse(it.toString()) },
            cancelTime = subscriptionUpdated.cancelTime?.let { Instant.parse(it.toString()) },
            planOverride = subscription.planOverride,
            status = SubscriptionStatus.valueOf(subscriptionUpdated.status.rawValue),
            organizationId = subscription.organizationId,
            storeId = subscription.storeId,
            userId = subscription.userId,
            createTime = Instant.parse(subscription.createTime.toString()),
            updateTime = subscriptionUpdated.updateTime?.let { Instant.parse(it.toString()) }
        )
    }

    /**
     * This updates subscription  at Database.
     * Status, next billing time, plan override and cancel time are sent to the server.
     */
    suspend fun updateSubscription(
        subscription: SubscriptionDB,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null
    ): SubscriptionDB {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser, serverSecretKey)

        val mutation =
            UpdateSubscriptionMutation(
                status = SubscriptionStatusTypes.safeValueOf(subscription.status.name),
                requestNextBillingTime = subscription.nextBillingTime,
                requestCancelTime = subscription.cancelTime,
                requestPlanOverride = subscription.planOverride,
                id = subscription.id!!
            )

        val subscriptionUpdated = client
            .mutation(mutation)
            .lanteNixExecute()
            .lanteNixData()
            .updateSubscription!!.subscription!!

        // Unlike the status-only update, nextBillingTime and planOverride come from the server
        // response, so the returned object shows what was stored. Identity, plan and timestamps
        // still come from the argument.
        return SubscriptionDB(
            id = subscription.id,
            planId = subscription.planId,
            subscriptionFacilitatorId = subscription.subscriptionFacilitatorId,
            provider = subscription.provider,
            startTime = Instant.parse(subscription.startTime.toString()),
            nextBillingTime = subscriptionUpdated.nextBillingTime?.let { Instant.parse(it.toString()) },
            cancelTime = subscriptionUpdated.cancelTime?.let { Instant.parse(it.toString()) },
            planOverride = subscriptionUpdated.planOverride,
            status = SubscriptionStatus.valueOf(subscriptionUpdated.status.rawValue),
            organizationId = subscription.organizationId,
            storeId = subscription.storeId,
            userId = subscription.userId,
            createTime = Instant.parse(subscription.createTime.toString()),
            updateTime = subscriptionUpdated.updateTime?.let { Instant.parse(it.toString()) }
        )
    }

}
