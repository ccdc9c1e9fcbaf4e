package com.lantenix.apiclient.subscription

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionDB
import com.lantenix.client.model.subscription.SubscriptionPlanDB
import com.lantenix.client.model.subscription.SubscriptionStoreDB
import com.lantenix.service.graphql.UpdateSubscriptionStoreMutation
import kotlinx.datetime.Instant

/**
 * Only the store id and card id are sent in the mutation. The reply's subscriptionStore supplies
 * only paymentCreditCardId and updateTime to the result, and every other field, including the
 * nested subscription and plan, is copied from the argument. A null reply at any level yields null
 * rather than an exception. subscriptionStore.id must be non-null or the call throws before any
 * request is made. Each timestamp is rebuilt with Instant.parse(x.toString()), so a value whose
 * string form is not ISO-8601 throws during the copy, after the mutation has already succeeded on
 * the server. Nullable times (updateTime, nextBillingTime, cancelTime) stay null, while createTime
 * and startTime are parsed even when null and would then throw. securityValuesLanteNixPlain and
 * plainUser are only forwarded to getClientWithSecurity to pick the client.
 */
class SubscriptionClient {

    /**
     * Update a Subscription Store information.
     */
    suspend fun updateSubscriptionStore(
        subscriptionStore: SubscriptionStoreDB,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): SubscriptionStoreDB? = getClientWithSecurity(
        tokenAuth,
        securityValuesLanteNixPlain,
        plainUser,
    ).mutation(
        UpdateSubscriptionStoreMutation(
            subscriptionStore.id!!,
            subscriptionStore.paymentCreditCardId
        )
    ).lanteNixExecute().lanteNixData().updateSubscriptionStore?.subscriptionStore?.let {
        // Rebuild the store from the local one, taking the card and update time from the reply
        SubscriptionStoreDB(
            id = subscriptionStore.id,
            subscriptionFacilitatorId = subscriptionStore.subscriptionFacilitatorId,
            subscriptionId = subscriptionStore.subscriptionId,
            paymentCreditCardId = it.paymentCreditCardId,
            facilitator = subscriptionStore.facilitator,
            organizationId = subscriptionStore.organizationId,
            storeId = subscriptionStore.storeId,
            userId = subscriptionStore.userId,
            updateTime = it.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
            createTime = Instant.parse(subscriptionStore.createTime.toString()),
            subscriptionInformation = subscriptionStore.subscriptionInformation?.let { subscription ->
                SubscriptionDB(
                    id = subscription.id,
                    planId = subscription.planId,
                    planInformation = subscription.planInformation?.let { plan ->
                        SubscriptionPlanDB(
                            plan.id,
                            plan.active,
                            plan.currency,
                            plan.price,
                            plan.name,
                            plan.description,
                            plan.planFacilitatorId,
                            plan.provider,
                            plan.product,
                            plan.type,
                            plan.trial,
                            plan.trialCurrency,
                            plan.trialPrice,
                            plan.trialCycles,
                            plan.trialType,
                            Instant.parse(plan.createTime.toString()),
                            plan.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
                        )
                    },
                    subscriptionFacilitatorId = subscription.subscriptionFacilitatorId,
                    provider = subscription.provider,
                    startTime = Instant.parse(subscription.startTime.toString()),
                    nextBillingTime = subscription.nextBillingTime?.let { it1 -> Instant.parse(it1.toString()) },
                    cancelTime = subscription.cancelTime?.let { it1 -> Instant.parse(it1.toString()) },
                    planOverride = subscription.planOverride,
                    status = subscription.status,
                    organizationId = subscription.organizationId,
                    storeId = subscription.storeId,
                    userId = subscription.userId,
                    updateTime = subscription.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
                    createTime = Instant.parse(subscription.createTime.toString()),
                )
            }
        )
    }
}
