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
import com.lantenix.service.graphql.GetSubscriptionByIdQuery
import com.lantenix.service.graphql.GetSubscriptionsByPlanIdQuery
import kotlinx.datetime.Instant

class SubscriptionClient() {

    /**
     * Get Subscription By Id
     */
    suspend fun findSubscriptionById(
        id: Int,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser :Boolean? = false
    ): SubscriptionDB? {

        // plainUser defaults to false here, while findSubscriptionsByPlanId makes callers pass
        // both security arguments explicitly.
        val apolloClient = getClientWithSecurity(
            tokenAuth = tokenAuth,
            securityValuesLanteNixPlain = securityValuesLanteNixPlain,
            plainUser = plainUser
        )

        val call = apolloClient.query(
            GetSubscriptionByIdQuery(
               subscriptionId = id,
            ) ,
        )
        val res = lanteNixExecute(call)

        val data = lanteNixData(res)

        // A missing subscription returns null. A missing plan only leaves plan null, while the
        // subscription itself is still built.
        return data.subscription?.let { sub->

            val subscriptionPlanDB = sub.plan?.let { p->
                SubscriptionPlanDB(
                    id = p.id,
                    active = p.active,
                    amount = p.currency,
                    price = p.price,
                    planName = p.name,
                    planDescription = p.description,
                    planFacilitatorId = p.planFacilitatorId,
                    provider = SubscriptionProviderType.valueOf(p.provider.rawValue),
                    product = SubscriptionProductType.valueOf(p.product.rawValue),
                    type = SubscriptionPlanType.valueOf(p.type.rawValue),
                    trial = p.trial,
                    trialCurrency = p.trialCurrency,
                    trialAmount = p.trialPrice,
                    trialCycles = p.trialCycles,
                    trialType = p.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                    createTime = Instant.parse(p.createTime.toString()),
                    updateTime = p.updateTime?.let { Instant.parse(it.toString()) },
                )
            }

            // Provider and status are mapped by name with valueOf, so a rawValue without a
            // matching constant throws IllegalArgumentException here. startTime and createTime are
            // always parsed and must be present and readable. The nextBillingTime, cancelTime and
            // updateTime fields stay null when absent.
            SubscriptionDB(
                id = sub.id,
                planId = sub.planId,
                plan = subscriptionPlanDB,
                subscriptionFacilitatorId= sub.subscriptionFacilitatorId,
                provider = SubscriptionProviderType.valueOf(sub.provider.rawValue),
                startTimeUtc = Instant.parse(sub.startTime.toString()),
                nextBillingPeriodTimeUtc = sub.nextBillingTime?.let { Instant.parse(it.toString()) },
                cancelAtPeriodEndUtc = sub.cancelTime?.let { Instant.parse(it.toString()) },
                planOverride = sub.planOverride,
                status = SubscriptionStatus.valueOf(sub.status.rawValue),
                organizationId = sub.organizationId,
                storeId = sub.storeId,
                userId = sub.userId,
                updateTime = sub.updateTime?.let { Instant.parse(it.toString()) },
                createTime = Instant.parse(sub.createTime.toString()),
            )
        }
    }

    /**
     * Get Subscriptions For Plan
     */
     suspend fun findSubscriptionsByPlanId(
        planId: Int,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? ,
        plainUser :Boolean?
    ): List<SubscriptionDB>? {

        // This uses the same client setup as findSubscriptionById, so the two lookups authenticate
        // alike.
        val apolloClient = getClientWithSecurity(
            tokenAuth = tokenAuth,
            securityValuesLanteNixPlain = securityValuesLanteNixPlain,
            plainUser = plainUser
        )

        val call = apolloClient.query(
            GetSubscriptionsByPlanIdQuery(
               planId = planId,
            ) ,
        )
        val res = lanteNixExecute(call)

        val data = lanteNixData(res)

        // The value of this let block is not used. Every outcome except the non-empty return
        // inside falls through to the final return null.
        data.subscriptions?.nodes?.let {

            // An empty node list gives null here rather than an empty list. Callers therefore
            // never receive an empty list, and only a non-empty result escapes through the return
            // below.
            if(it.isEmpty()){

                null

            } else {

                val nodes = it

                // Sorting comes before mapping, so the comparator sees the raw query nodes rather
                // than SubscriptionDB values. Enum.valueOf throws IllegalArgumentException when a
                // rawValue has no matching constant, so an unknown provider, product, plan type or
                // status fails the whole call rather than skipping that subscription.
                // Instant.parse likewise throws on any timestamp it cannot read.
                return nodes.sortedWith( SubscriptionClientFindSubscriptionsByPlanIdInlinedSortedByDescendingClosure() ).map { sub ->

                    val sp = sub.plan?.let { p->
                        SubscriptionPlanDB(
                            id = p.id,
                            active = p.active,
                            amount = p.currency,
                            price = p.price,
                            planName = p.name,
                            planDescription = p.description,
                            planFacilitatorId = p.planFacilitatorId,
                            provider = SubscriptionProviderType.valueOf(p.provider.rawValue),
                            product = SubscriptionProductType.valueOf(p.product.rawValue),
                            type = SubscriptionPlanType.valueOf(p.type.rawValue),
                            trial = p.trial,
                            trialCurrency = p.trialCurrency,
                            trialAmount = p.trialPrice,
                            trialCycles = p.trialCycles,
                            trialType = p.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                            createTime = Instant.parse(p.createTime.toString()),
                            updateTime = p.updateTime?.let { Instant.parse(it.toString()) },
                        )
                    }

                    //map to db entities
                    SubscriptionDB(
                        id = sub.id,
                        planId = sub.planId,
                        plan = sp,
                        subscriptionFacilitatorId= sub.subscriptionFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(sub.provider.rawValue),
                        startTimeUtc = Instant.parse(sub.startTime.toString()),
                        nextBillingPeriodTimeUtc = sub.nextBillingTime?.let { Instant.parse(it.toString()) },
                        cancelAtPeriodEndUtc = sub.cancelTime?.let { Instant.parse(it.toString()) },
                        planOverride = sub.planOverride,
                        status = SubscriptionStatus.valueOf(sub.status.rawValue),
                        organizationId = sub.organizationId,
                        storeId = sub.storeId,
                        userId = sub.userId,
                        updateTime = sub.updateTime?.let { Instant.parse(it.toString()) },
                        createTime = Instant.parse(sub.createTime.toString()),
                    )
                }
            }
        }
        // This is reached when subscriptions is null, nodes is null, or the node list is empty.
        return null
    }

}
