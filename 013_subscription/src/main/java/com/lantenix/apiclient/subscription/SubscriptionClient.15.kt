package com.lantenix.apiclient.subscription

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentMethodDB
import com.lantenix.client.model.payment.PaymentPaymentMethodBrandTypes
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionDB
import com.lantenix.client.model.subscription.SubscriptionPaymentDB
import com.lantenix.client.model.subscription.SubscriptionPaymentStatusPoolType
import com.lantenix.client.model.subscription.SubscriptionPlanDB
import com.lantenix.client.model.subscription.SubscriptionPlanType
import com.lantenix.client.model.subscription.SubscriptionProductType
import com.lantenix.client.model.subscription.SubscriptionProviderType
import com.lantenix.client.model.subscription.SubscriptionStatus
import com.lantenix.service.graphql.GetSubscriptionsByStatusAndProviderQuery
import com.lantenix.service.graphql.type.SubscriptionProviderTypes
import com.lantenix.service.graphql.type.SubscriptionStatusTypes

import kotlinx.datetime.Instant

/**
 * Maps GraphQL subscription results into the client model, including nested plans, payments and
 * stored cards.
 */
class SubscriptionClient {

    // Returns null when the query yields no subscriptions.
    suspend fun getSubscriptionStoresByStatusAndProvider(
        provider: SubscriptionProviderType,
        status: SubscriptionStatus,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null,
    ): List<SubscriptionDB>? {

        // The credentials are forwarded unchanged, so which of the token, plain security values or
        // server key is used is decided by getClientWithSecurity; all may be null, in which case
        // the query runs with whatever default that client applies.
        val apollo = getClientWithSecurity(
            tokenAuth = tokenAuth,
            securityValuesLanteNixPlain = securityValuesLanteNixPlain,
            plainUser = plainUser,
            serverSecretKey = serverSecretKey
        )

        // Outgoing enums use safeValueOf on the local enum name, so the local and GraphQL enums
        // must keep matching names; a name the GraphQL enum lacks is passed as an unknown value
        // rather than throwing here, unlike the strict valueOf used on the response.
        val response = apollo.query(
            GetSubscriptionsByStatusAndProviderQuery(
                status = SubscriptionStatusTypes.safeValueOf(status.name),
                provider = SubscriptionProviderTypes.safeValueOf(provider.name)
            )
        ).lanteNixExecute()

        // An empty node list is turned into null, so callers never get an empty list and must
        // handle null for both "no connection data" and "no matches". Every enum here is rebuilt
        // with valueOf on the GraphQL raw value, which throws IllegalArgumentException if the
        // server sends a name the client enum lacks; one unknown value in any subscription, plan,
        // payment or card fails the whole call rather than skipping that item.
        return response.lanteNixData().subscriptions?.nodes?.takeIf { it.isNotEmpty() }?.map { node ->
            SubscriptionDB(
                id = node.id,
                planId = node.planId,
                plan = node.plan?.let { plan ->
                    SubscriptionPlanDB(
                        id = plan.id,
                        active = plan.active,
                        currency = plan.currency,
                        price = plan.price,
                        name = plan.name,
                        description = plan.description,
                        planFacilitatorId = plan.planFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(plan.provider.rawValue),
                        type = SubscriptionProductType.valueOf(plan.product.rawValue),
                        sType = SubscriptionPlanType.valueOf(plan.type.rawValue),
                        trial = plan.trial,
                        trialCurrency = plan.trialCurrency,
                        trialPrice = plan.trialPrice,
                        trialCycles = plan.trialCycles,
                        trialType = plan.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                        createTime = Instant.parse(plan.createTime.toString()),
                        updateTime = plan.updateTime?.let { Instant.parse(it.toString()) }
                    )
                },
                facilitatorId = node.subscriptionFacilitatorId,
                provider = SubscriptionProviderType.valueOf(node.provider.rawValue),
                startTime = Instant.parse(node.startTime.toString()),
                nextBillingTime = node.nextBillingTime?.let { Instant.parse(it.toString()) },
                cancelTime = node.cancelTime?.let { Instant.parse(it.toString()) },
                planOverride = node.planOverride,
                status = SubscriptionStatus.valueOf(node.status.rawValue),
                organizationId = node.organizationId,
                storeId = node.storeId,
                userId = node.userId,
                createTime = Instant.parse(node.createTime.toString()),
                updateTime = node.updateTime?.let { Instant.parse(it.toString()) },
                payments = node.subscriptionPayments.nodes.map { payment ->
                    SubscriptionPaymentDB(
                        id = payment.id,
                        subscriptionId = payment.subscriptionId,
                        facilitatorId = payment.subscriptionFacilitatorId,
                        facilitator = PaymentFacilitatorTypes.valueOf(payment.facilitator.rawValue),
                        paymentFacilitatorId = payment.paymentFacilitatorId,
                        paymentCreditCardId = payment.paymentCreditCardId,
                        status = SubscriptionPaymentStatusPoolType.valueOf(payment.status.rawValue),
                        attemp = payment.attempt,
                        organizationId = payment.organizationId,
                        storeId = payment.storeId,
                        createTime = Instant.parse(payment.createTime.toString()),
                        updateTime = payment.updateTime?.let { Instant.parse(it.toString()) },
                        paymentMethod = payment.paymentCreditCard?.let { pm ->
                            PaymentMethodDB(
                                id = pm.id,
                                typeFacilitator = PaymentFacilitatorTypes.valueOf(pm.typeFacilitator.rawValue),
                                paymentMethodFacilitatorId = pm.paymentMethodFacilitatorId,
                                cardBrand = PaymentPaymentMethodBrandTypes.valueOf(pm.cardBrand.rawValue),
                                lastFour = pm.lastFour,
                                expirationMonth = pm.expirationMonth,
                                expirationYear = pm.expirationYear,
                                organizationId = pm.organizationId,
                                storeId = pm.storeId,
                                userId = pm.userId,
                                createTime = pm.createTime.let {
                                    // Timestamps are converted by round-tripping through toString
                                    // and Instant.parse, so the scalar's string form must be
                                    // ISO-8601 or parsing throws. Required times are parsed
                                    // directly and optional ones only when present, leaving absent
                                    // values null.
                                    Instant.parse(
                                        it.toString()
                                    )
                                },
                                updateTime = pm.updateTime?.let { Instant.parse(it.toString()) }
                            )
                        }
                    )
                },
            )
        }
    }

}
