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
import com.lantenix.service.graphql.GetSubscriptionsByProviderTypeQuery
import com.lantenix.service.graphql.type.SubscriptionProviderTypes

import kotlinx.datetime.Instant

/**
 * Converts GraphQL subscription results into SubscriptionDB models, parsing timestamps through
 * their string form into kotlinx Instant values.
 */
class SubscriptionClient {

    // Returns null when the query yields no subscriptions.
    suspend fun findSubscriptionsByFacilitatorType(
        type: SubscriptionProviderType,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
    ): List<SubscriptionDB>? {
        // Security values and plainUser are passed through unchanged to pick how the client
        // authenticates.
        val clientAd = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain,plainUser)
        // The local provider enum is mapped to the GraphQL enum by name; a constant absent from
        // SubscriptionProviderTypes throws before any request is sent.
        val call = clientAd.query(
            GetSubscriptionsByProviderTypeQuery(
                SubscriptionProviderTypes.valueOf(
                    type.name
                )
            )
        )
        // An empty node list also maps to null, so callers never receive an empty list; a missing
        // subscriptions or nodes field gives null the same way.
        return call.lanteNixExecute().lanteNixData().subscriptions?.nodes?.let { nodes ->
            if (nodes.isNotEmpty()) {
                // Newest first by the subscription's own createTime, so index 0 is the most
                // recently created subscription.
                nodes.sortedByDescending { plan ->
                    plan.createTime
                }.map {
                    // Every enum conversion below uses valueOf on the raw GraphQL name, so a
                    // server value with no matching local constant throws IllegalArgumentException
                    // and fails the whole call rather than skipping one record.
                    SubscriptionDB(
                        id = it.id,
                        planId = it.planId,
                        plan = it.plan?.let { plan ->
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
                                trialType = plan.trialType?.rawValue?.let { type -> SubscriptionPlanType.valueOf(type) },
                                createTime = Instant.parse(plan.createTime.toString()),
                                updateTime = plan.updateTime?.let { timeToParse -> Instant.parse(timeToParse.toString()) },
                            )
                        },
                        subscriptionFacilitatorId = it.subscriptionFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(it.provider.rawValue),
                        startTime = Instant.parse(it.startTime.toString()),
                        nextBillingTime = it.nextBillingTime?.let { timeToParse ->
                            Instant.parse(
                                timeToParse.toString()
                            )
                        },
                        cancelTime = it.cancelTime?.let { timeToParse -> Instant.parse(timeToParse.toString()) },
                        planOverride = it.planOverride,
                        status = SubscriptionStatus.valueOf(it.status.rawValue),
                        organizationId = it.organizationId,
                        storeId = it.storeId,
                        userId = it.userId,
                        createTime = Instant.parse(it.createTime.toString()),
                        updateTime = it.updateTime?.let { timeToParse -> Instant.parse(timeToParse.toString()) },
                    )
                }
            } else {
                // Kept as null rather than emptyList so the documented contract holds.
                null
            }
        }
    }

}
