package com.lantenix.apiclient.subscription

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionDB
import com.lantenix.client.model.subscription.SubscriptionPlanDB
import com.lantenix.client.model.subscription.SubscriptionPlanType
import com.lantenix.client.model.subscription.SubscriptionProductType
import com.lantenix.client.model.subscription.SubscriptionProviderType
import com.lantenix.client.model.subscription.SubscriptionStatus
import com.lantenix.client.model.subscription.SubscriptionStoreDB
import com.lantenix.service.graphql.CreateSubscriptionStoreMutation
import com.lantenix.service.graphql.type.PaymentFacilitatorTypes
import kotlinx.datetime.Instant

/**
 * Holds no state; each call builds its own client, so calls are independent.
 */
class SubscriptionClient {

    // Creates a subscription store on the server and maps the returned graphql data into the local models.
    suspend fun createSubscriptionStore(
        subscriptionStore: SubscriptionStoreDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): SubscriptionStoreDB?{
        // tokenAuth, the optional security values and plainUser only configure the client; the
        // mutation variables come from subscriptionStore alone.
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)

        // lanteNixExecute runs the mutation, and lanteNixData then reads the response data; both
        // sit outside the let, so the nullable chain only handles missing fields, not the request
        // itself.
        val response = client.mutation(
            CreateSubscriptionStoreMutation(
                paymentFacilitatorId = subscriptionStore.subscriptionFacilitatorId,
                subscriptionId = subscriptionStore.subscriptionId,
                subscriptionFacilitator = PaymentFacilitatorTypes.safeValueOf(subscriptionStore.facilitator.name),
                storeId = subscriptionStore.storeId,
                organizationId = subscriptionStore.organizationId,
                paymentCreditCardId = subscriptionStore.paymentCreditCardId,
                userId = subscriptionStore.userId
            )
        ).lanteNixExecute()

        // A null mutation result or null subscriptionStore yields null rather than an error. Enum
        // mapping uses valueOf on each rawValue, so any value the server sends that has no
        // matching local enum constant throws IllegalArgumentException instead of being dropped;
        // only the outgoing facilitator uses safeValueOf. Timestamps go through toString and
        // Instant.parse, so a createTime or startTime that is not ISO-8601 text throws, while null
        // optional times stay null.
        return response.lanteNixData().createSubscriptionStore?.subscriptionStore?.let {
            // The local facilitator enum is the payment model type, not the graphql
            // PaymentFacilitatorTypes imported above, so both names are in play and must be kept
            // apart. Nested subscription and plan are built only when present; a missing plan
            // leaves planId set but plan null.
            SubscriptionStoreDB(
                id = it.id,
                subscriptionId = it.subscriptionId,
                subscriptionFacilitatorId = it.subscriptionFacilitatorId,
                paymentCreditCardId = it.paymentCreditCardId,
                facilitator = com.lantenix.client.model.payment.PaymentFacilitatorTypes.valueOf(it.facilitator.rawValue),
                organizationId = it.organizationId,
                storeId = it.storeId,
                userId = it.userId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) },
                subscription = it.subscription?.let { subscription ->
                    SubscriptionDB(
                        id = subscription.id,
                        planId = subscription.planId,
                        plan = subscription.plan?.let { plan ->
                            SubscriptionPlanDB(
                                id = plan.id,
                                active = plan.active,
                                currency = plan.currency,
                                price = plan.price,
                                name = plan.name,
                                description = plan.description,
                                planFacilitatorId = plan.planFacilitatorId,
                                provider = SubscriptionProviderType.valueOf(plan.provider.rawValue),
                                product = SubscriptionProductType.valueOf(plan.product.rawValue),
                                type = SubscriptionPlanType.valueOf(plan.type.rawValue),
                                trial = plan.trial,
                                trialCurrency = plan.trialCurrency,
                                trialPrice = plan.trialPrice,
                                trialCycles = plan.trialCycles,
                                trialType = plan.trialType?.let { type -> SubscriptionPlanType.valueOf(type.rawValue) },
                                createTime = Instant.parse(plan.createTime.toString()),
                                updateTime = plan.updateTime?.let { time -> Instant.parse(time.toString()) }
                            )
                        },
                        subscriptionFacilitatorId = subscription.subscriptionFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(subscription.provider.rawValue),
                        startTime = Instant.parse(subscription.startTime.toString()),
                        nextBillingTime = subscription.nextBillingTime?.let { time -> Instant.parse(time.toString()) },
                        cancelTime = subscription.cancelTime?.let { time -> Instant.parse(time.toString()) },
                        planOverride = subscription.planOverride,
                        status = SubscriptionStatus.valueOf(subscription.status.rawValue),
                        organizationId = subscription.organizationId,
                        storeId = subscription.storeId,
                        userId = subscription.userId,
                        createTime = Instant.parse(subscription.createTime.toString()),
                        updateTime = subscription.updateTime?.let { time -> Instant.parse(time.toString()) }
                    )
                }
            )
        }
    }

}
