package com.lantenix.apiclient.subscription

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentMethodDB
import com.lantenix.client.model.payment.PaymentPaymentMethodBrandTypes
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionDB
import com.lantenix.client.model.subscription.SubscriptionPlanDB
import com.lantenix.client.model.subscription.SubscriptionPlanType
import com.lantenix.client.model.subscription.SubscriptionProductType
import com.lantenix.client.model.subscription.SubscriptionProviderType
import com.lantenix.client.model.subscription.SubscriptionStatus
import com.lantenix.client.model.subscription.SubscriptionStoreDB
import com.lantenix.service.graphql.GetSubscriptionStoreByIdQuery
import kotlinx.datetime.toInstant

// findSubscriptionStoreById loads one subscription store by id and maps its nested
// subscription, plan and credit card records into the local database models.
class SubscriptionClient {

    /**
     * plainUser defaults to false and securityValuesLanteNixPlain to null; both are passed
     * unchanged to getClientWithSecurity along with tokenAuth, so callers that omit them get that
     * function's behaviour for a false flag and no security values.
     */
    suspend fun findSubscriptionStoreById(
        id: Int,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): SubscriptionStoreDB? {
        val client = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)
        val query = GetSubscriptionStoreByIdQuery(
            id = id
        )
        // lanteNixExecute runs the query inside this suspend call, and lanteNixData reads the
        // data block from the response; a failed request or empty data is handled by those helpers
        // before any mapping starts.
        val response = client.query(query).lanteNixExecute()
        val result = response.lanteNixData().subscriptionStore
        // Returns null only when the response carries no subscriptionStore; nested subscription,
        // plan, trialType and paymentCreditCard each map to null on their own when absent, so a
        // store with no subscription or card still maps. Every enum field goes through valueOf on
        // the wire rawValue, which throws IllegalArgumentException when the server sends a name
        // the local enum lacks (such as a newly added status), failing the whole lookup rather
        // than one field. Timestamps are rendered with toString and parsed by kotlinx.datetime
        // toInstant, so they must arrive as ISO-8601 strings; any other form throws, and
        // createTime and startTime are parsed without a null guard while the optional times stay
        // null when missing.
        return result?.let { subscriptionStore ->
            SubscriptionStoreDB(
                id = subscriptionStore.id,
                subscriptionId = subscriptionStore.subscriptionId,
                subscriptionFacilitatorId = subscriptionStore.subscriptionFacilitatorId,
                paymentCreditCardId = subscriptionStore.paymentCreditCardId,
                facilitator = PaymentFacilitatorTypes.valueOf(subscriptionStore.facilitator.rawValue),
                organizationId = subscriptionStore.organizationId,
                storeId = subscriptionStore.storeId,
                userId = subscriptionStore.userId,
                updateTime = subscriptionStore.updateTime?.toString()?.toInstant(),
                createTime = subscriptionStore.createTime.toString().toInstant(),
                subscription = subscriptionStore.subscription?.let { subscriptionItem ->
                    SubscriptionDB(
                        id = subscriptionItem.id,
                        planId = subscriptionItem.planId,
                        plan = subscriptionItem.plan?.let { subscriptionPlanItem ->
                            SubscriptionPlanDB(
                                id = subscriptionPlanItem.id,
                                active = subscriptionPlanItem.active,
                                currency = subscriptionPlanItem.currency,
                                price = subscriptionPlanItem.price,
                                name = subscriptionPlanItem.name,
                                description = subscriptionPlanItem.description,
                                planFacilitatorId = subscriptionPlanItem.planFacilitatorId,
                                provider = SubscriptionProviderType.valueOf(subscriptionPlanItem.provider.rawValue),
                                product = SubscriptionProductType.valueOf(subscriptionPlanItem.product.rawValue),
                                type = SubscriptionPlanType.valueOf(subscriptionPlanItem.type.rawValue),
                                trial = subscriptionPlanItem.trial,
                                trialCurrency = subscriptionPlanItem.trialCurrency,
                                trialPrice = subscriptionPlanItem.trialPrice,
                                trialCycles = subscriptionPlanItem.trialCycles,
                                trialType = subscriptionPlanItem.trialType?.let { itemInner ->
                                    SubscriptionPlanType.valueOf(itemInner.rawValue)
                                },
                                createTime = subscriptionPlanItem.createTime.toString().toInstant(),
                                updateTime = subscriptionPlanItem.updateTime?.toString()?.toInstant()
                            )
                        },
                        subscriptionFacilitatorId = subscriptionItem.subscriptionFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(subscriptionItem.provider.rawValue),
                        startTime = subscriptionItem.startTime.toString().toInstant(),
                        nextBillingTime = subscriptionItem.nextBillingTime?.toString()?.toInstant(),
                        cancelTime = subscriptionItem.cancelTime?.toString()?.toInstant(),
                        planOverride = subscriptionItem.planOverride,
                        status = SubscriptionStatus.valueOf(subscriptionItem.status.rawValue),
                        organizationId = subscriptionItem.organizationId,
                        storeId = subscriptionItem.storeId,
                        userId = subscriptionItem.userId,
                        updateTime = subscriptionItem.updateTime?.toString()?.toInstant(),
                        createTime = subscriptionItem.createTime.toString().toInstant()
                    )
                },
                paymentCreditCard = subscriptionStore.paymentCreditCard?.let { paymentCreditCardItem ->
                    PaymentMethodDB(
                        id = paymentCreditCardItem.id,
                        typeFacilitator = PaymentFacilitatorTypes.valueOf(
                            paymentCreditCardItem.typeFacilitator.rawValue
                        ),
                        paymentMethodFacilitatorId = paymentCreditCardItem.paymentMethodFacilitatorId,
                        cardBrand = PaymentPaymentMethodBrandTypes.valueOf(paymentCreditCardItem.cardBrand.rawValue),
                        lastFour = paymentCreditCardItem.lastFour,
                        expirationMonth = paymentCreditCardItem.expirationMonth,
                        expirationYear = paymentCreditCardItem.expirationYear,
                        organizationId = paymentCreditCardItem.organizationId,
                        storeId = paymentCreditCardItem.storeId,
                        userId = paymentCreditCardItem.userId,
                        createTime = paymentCreditCardItem.createTime.toString().toInstant(),
                        updateTime = paymentCreditCardItem.updateTime?.toString()?.toInstant()
                    )
                }
            )
        }
    }
}
