package com.lantenix.apiclient.subscription

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionPlanDB
import com.lantenix.client.model.subscription.SubscriptionPlanType
import com.lantenix.client.model.subscription.SubscriptionProductType
import com.lantenix.client.model.subscription.SubscriptionProviderType
import com.lantenix.service.graphql.GetSubscriptionPlanByIdQuery
import com.lantenix.service.graphql.GetSubscriptionPlansByProviderTypeQuery
import com.lantenix.service.graphql.GetSubscriptionPlansByTypeQuery
import com.lantenix.service.graphql.type.SubscriptionPlanTypes
import com.lantenix.service.graphql.type.SubscriptionProviderTypes
import kotlinx.datetime.Instant

/**
 * Every call builds its own secured Apollo client from the token and optional security values, so
 * no connection or auth state is kept between calls.
 */
class SubscriptionClient {

    /**
     * plainUser and securityValuesLanteNixPlain only pass through to getClientWithSecurity; this
     * method adds no rules of its own for them.
     */
    suspend fun getSubscriptionPlanById(planId: Int, tokenAuth: String, securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null, plainUser: Boolean? = false): SubscriptionPlanDB? {
        val apolloClient = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = lanteNixExecute(
            apolloClient.query(GetSubscriptionPlanByIdQuery(id = planId))
        )
        // Null subscriptionPlan means no plan with this id was returned, so the caller gets null
        // rather than an exception.
        return lanteNixData(res).subscriptionPlan?.let {
            SubscriptionPlanDB(
                id = it.id,
                active = it.active,
                currency = it.currency,
                description = it.description,
                provider = SubscriptionProviderType.valueOf(it.provider.rawValue),
                name = it.name,
                planFacilitatorId = it.planFacilitatorId,
                price = it.price,
                product = SubscriptionProductType.valueOf(it.product.rawValue),
                trial = it.trial,
                trialCurrency = it.trialCurrency,
                trialCycles = it.trialCycles,
                trialPrice = it.trialPrice,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { Instant.parse(it.toString()) },
                trialType = it.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                type = SubscriptionPlanType.valueOf(it.type.rawValue)
            )
        }
    }

    suspend fun getSubscriptionPlanByProviderType(providerType: SubscriptionProviderType, tokenAuth: String, securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null, plainUser: Boolean? = false): List<SubscriptionPlanDB>? {
        val apolloClient = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = lanteNixExecute(
            apolloClient.query(GetSubscriptionPlansByProviderTypeQuery(providerType = SubscriptionProviderTypes.safeValueOf(providerType.name)))
        )
        return lanteNixData(res).subscriptionPlans?.nodes?.let {
            // An empty node list is turned into null, so callers see the same result for no match
            // as for a missing subscriptionPlans field.
            if(it.isNotEmpty()) {
                // Plans are ordered most expensive first; equal prices keep the server's order
                // because the sort is stable, e.g. prices 5, 20, 10 come back as 20, 10, 5.
                it.sortedByDescending { it.price }
                    .map {
                        SubscriptionPlanDB(
                            id = it.id,
                            active = it.active,
                            currency = it.currency,
                            description = it.description,
                            provider = SubscriptionProviderType.valueOf(it.provider.rawValue),
                            name = it.name,
                            planFacilitatorId = it.planFacilitatorId,
                            price = it.price,
                            product = SubscriptionProductType.valueOf(it.product.rawValue),
                            trial = it.trial,
                            trialCurrency = it.trialCurrency,
                            trialCycles = it.trialCycles,
                            trialPrice = it.trialPrice,
                            createTime = Instant.parse(it.createTime.toString()),
                            updateTime = it.updateTime?.let { Instant.parse(it.toString()) },
                            trialType = it.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                            type = SubscriptionPlanType.valueOf(it.type.rawValue)
                        )
                    }
            }
            else {
                null
            }
        }
    }

    suspend fun getSubscriptionPlanByType(type: SubscriptionPlanType, tokenAuth: String, securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null, plainUser: Boolean? = false): List<SubscriptionPlanDB>? {
        val apolloClient = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val res = lanteNixExecute(
            apolloClient.query(GetSubscriptionPlansByTypeQuery(type = SubscriptionPlanTypes.safeValueOf(type.name)))
        )
        // Same mapping, empty-to-null rule and price-descending order as the provider lookup; keep
        // the two in step when fields change.
        return lanteNixData(res).subscriptionPlans?.nodes?.let {
            if(it.isNotEmpty()) {
                it.sortedByDescending { it.price }
                    .map {
                        SubscriptionPlanDB(
                            id = it.id,
                            active = it.active,
                            currency = it.currency,
                            description = it.description,
                            provider = SubscriptionProviderType.valueOf(it.provider.rawValue),
                            name = it.name,
                            planFacilitatorId = it.planFacilitatorId,
                            price = it.price,
                            product = SubscriptionProductType.valueOf(it.product.rawValue),
                            trial = it.trial,
                            trialCurrency = it.trialCurrency,
                            trialCycles = it.trialCycles,
                            trialPrice = it.trialPrice,
                            createTime = Instant.parse(it.createTime.toString()),
                            updateTime = it.updateTime?.let { Instant.parse(it.toString()) },
                            trialType = it.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                            type = SubscriptionPlanType.valueOf(it.type.rawValue)
                        )
                    }
            }
            else {
                null
            }
        }
    }

 }
