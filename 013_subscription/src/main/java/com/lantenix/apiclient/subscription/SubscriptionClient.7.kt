package com.lantenix.apiclient.subscription

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionDB
import com.lantenix.client.model.subscription.SubscriptionPlanDB
import com.lantenix.client.model.subscription.SubscriptionPlanType
import com.lantenix.client.model.subscription.SubscriptionProductType
import com.lantenix.client.model.subscription.SubscriptionProviderType
import com.lantenix.client.model.subscription.SubscriptionStatus
import com.lantenix.client.model.subscription.SubscriptionStoreDB
import com.lantenix.service.graphql.GetSubscriptionsStoreByOrganizationIdQuery
import kotlinx.datetime.Instant

class SubscriptionClient {

    /**
     * Callers must treat a null result as "no stores". An empty node list is also turned into
     * null, so this never returns an empty list. A conversion failure on any single store fails
     * the whole call instead of skipping that store.
     */
    suspend fun findSubscriptionStoresByOrganizationId(
        organizationId: String,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): List<SubscriptionStoreDB>? {
        // The client is built on every call from the caller's token and optional security values,
        // so results reflect that caller's credentials.
        val client = getClientWithSecurity(
            tokenAuth,
            securityValuesLanteNixPlain,
            plainUser
        )

        // organizationId is passed through unchanged, with no check for blank or malformed ids
        // before the query is sent.
        val res = client.query(GetSubscriptionsStoreByOrganizationIdQuery(organizationId = organizationId)).lanteNixExecute()

        // Returns null when there are no stores; otherwise sorted newest first and mapped to the model
        return res.lanteNixData().subscriptionStores?.nodes?.takeIf { it.isNotEmpty() }?.sortedWith(
            SubscriptionClientFindSubscriptionStoresByOrganizationIdInlinedSortedByDescendingClosure()
        )?.map {
            // Enum fields are converted by name with valueOf on rawValue, so each GraphQL enum
            // value must match a Kotlin constant exactly. An unrecognised value throws
            // IllegalArgumentException and fails the whole call, not just one store. Timestamps
            // are read through toString() and Instant.parse, which needs ISO-8601 text. Optional
            // times stay null, but a required time that is malformed also throws.
            SubscriptionStoreDB(
                id = it.id,
                subscriptionId = it.subscriptionId,
                subscriptionFacilitatorId = it.subscriptionFacilitatorId,
                paymentCreditCardId = it.paymentCreditCardId,
                facilitator = PaymentFacilitatorTypes.valueOf(it.facilitator.rawValue),
                organizationId = it.organizationId,
                storeId = it.storeId,
                userId = it.userId,
                updateTime = it.updateTime?.let { time -> Instant.parse(time.toString()) },
                createTime = Instant.parse(it.createTime.toString()),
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
                                trialType = plan.trialType?.let { trialType -> SubscriptionPlanType.valueOf(trialType.rawValue) },
                                createTime = Instant.parse(plan.createTime.toString()),
                                updateTime = plan.updateTime?.let { time -> Instant.parse(time.toString()) },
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
                        updateTime = subscription.updateTime?.let { time -> Instant.parse(time.toString()) },
                        createTime = Instant.parse(subscription.createTime.toString()),
                    )
                },
            )
        }
    }

}
