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
import com.lantenix.service.graphql.UpdateSubscriptionPaymentMutation
import com.lantenix.service.graphql.type.SubscriptionPaymentPoolStatusTypes
import kotlinx.datetime.Instant

/**
 * Maps between local database models and the GraphQL subscription API.
 */
class SubscriptionClient(
) {

    /**
     * Sends the subscription payment update to the server and maps the returned data back into
     * local database models. Returns null when the server returns no payment.
     */
    suspend fun updateSubscriptionPayment(
        subscriptionPayment: SubscriptionPaymentDB,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null
    ): SubscriptionPaymentDB? {

        // The client is built from whichever credentials the caller passes, so one method serves
        // token, plain-user and server-key calls alike.
        val client = getClientWithSecurity(
            tokenAuth = tokenAuth,
            securityValuesLanteNixPlain = securityValuesLanteNixPlain,
            plainUser = plainUser,
            serverSecretKey = serverSecretKey
        )

        // The payment must already have an id; a payment that has not been stored yet throws a
        // NullPointerException here before any request is sent.
        val id = subscriptionPayment.id!!

        val paymentFacilitatorId = subscriptionPayment.paymentFacilitatorId
        // The outgoing status is matched to the server enum by name; safeValueOf is used here,
        // while the response mapping below uses strict valueOf.
        val status = SubscriptionPaymentPoolStatusTypes.safeValueOf(subscriptionPayment.status.name)
        val attempt = subscriptionPayment.attempt

        // The mutation sends only id, status, facilitator id and attempt; other fields of the
        // given payment are not transmitted, and the returned object reflects the server's full
        // state instead.
        val response = client.mutation(
            UpdateSubscriptionPaymentMutation(
                id,
                status,
                paymentFacilitatorId,
                attempt
            )
        ).lanteNixExecute()

        // Both the mutation result and its payment are nullable; either being absent makes this
        // method return null rather than throw.
        val subscriptionPaymentUpdated = response.lanteNixData().updateSubscriptionPayment?.subscriptionPayment
        if (subscriptionPaymentUpdated != null) {
            // Every enum in the response is mapped with valueOf on its raw value, so a raw value
            // the local enum lacks throws IllegalArgumentException and the whole update result is
            // lost, even though the server already applied it.
            val newSubscriptionPayment = SubscriptionPaymentDB(
                id = subscriptionPaymentUpdated.id,
                createTime = Instant.parse(subscriptionPaymentUpdated.createTime.toString()),
                updateTime = subscriptionPaymentUpdated.updateTime?.let { Instant.parse(it.toString()) },
                subscriptionId = subscriptionPaymentUpdated.subscriptionId,
                type = PaymentFacilitatorTypes.valueOf(subscriptionPaymentUpdated.facilitator.rawValue),
                typeFacilitator = subscriptionPaymentUpdated.subscriptionFacilitatorId,
                status = SubscriptionPaymentStatusPoolType.valueOf(subscriptionPaymentUpdated.status.rawValue),
                storeId = subscriptionPaymentUpdated.storeId,
                attempt = subscriptionPaymentUpdated.attempt,
                organizationId = subscriptionPaymentUpdated.organizationId,
                paymentFacilitatorId = subscriptionPaymentUpdated.paymentFacilitatorId,
                paymentMethod = subscriptionPaymentUpdated.paymentCreditCard?.let {paymentCreditCardUpdated ->
                    PaymentMethodDB(
                        id = paymentCreditCardUpdated.id,
                        type = PaymentFacilitatorTypes.valueOf(paymentCreditCardUpdated.typeFacilitator.rawValue),
                        typeFacilitator = paymentCreditCardUpdated.paymentMethodFacilitatorId,
                        brand = PaymentPaymentMethodBrandTypes.valueOf(paymentCreditCardUpdated.cardBrand.rawValue),
                        lastDigits = paymentCreditCardUpdated.lastFour,
                        expirationMonth = paymentCreditCardUpdated.expirationMonth,
                        expirationYear = paymentCreditCardUpdated.expirationYear,
                        organizationId = paymentCreditCardUpdated.organizationId,
                        storeId = paymentCreditCardUpdated.storeId,
                        userId = paymentCreditCardUpdated.userId,
                        createTime = Instant.parse(paymentCreditCardUpdated.createTime.toString()),
                        updateTime = paymentCreditCardUpdated.updateTime?.let { Instant.parse(it.toString()) }
                    )
                },
                subscription = subscriptionPaymentUpdated.subscription?.let {subscriptionUpdated ->
                    SubscriptionDB(
                        id = subscriptionUpdated.id,
                        activePlanId = subscriptionUpdated.planId,
                        plan = subscriptionUpdated.plan?.let { planUpdated ->
                            SubscriptionPlanDB(
                                id = planUpdated.id,
                                active = planUpdated.active,
                                currency = planUpdated.currency,
                                price = planUpdated.price,
                                name = planUpdated.name,
                                description = planUpdated.description,
                                planFacilitatorId = planUpdated.planFacilitatorId,
                                provider = SubscriptionProviderType.valueOf(planUpdated.provider.rawValue),
                                product = SubscriptionProductType.valueOf(planUpdated.product.rawValue),
                                type = SubscriptionPlanType.valueOf(planUpdated.type.rawValue),
                                trial = planUpdated.trial,
                                trialCurrency = planUpdated.trialCurrency,
                                trialPrice = planUpdated.trialPrice,
                                trialCycles = planUpdated.trialCycles,
                                trialType = planUpdated.trialType?.let { SubscriptionPlanType.valueOf(it.rawValue) },
                                createTime = Instant.parse(planUpdated.createTime.toString()),
                                updateTime = planUpdated.updateTime?.let { Instant.parse(it.toString()) }
                            )
                        },
                        subscriptionFacilitatorId = subscriptionUpdated.subscriptionFacilitatorId,
                        provider = SubscriptionProviderType.valueOf(subscriptionUpdated.provider.rawValue),
                        startTime = Instant.parse(subscriptionUpdated.startTime.toString()),
                        nextBillingTime = subscriptionUpdated.nextBillingTime?.let { Instant.parse(it.toString()) },
                        canceledTime = subscriptionUpdated.cancelTime?.let { Instant.parse(it.toString()) },
                        planOverride = subscriptionUpdated.planOverride,
                        status = SubscriptionStatus.valueOf(subscriptionUpdated.status.rawValue),
                        organizationId = subscriptionUpdated.organizationId,
                        storeId = subscriptionUpdated.storeId,
                        userId = subscriptionUpdated.userId,
                        updateTime = subscriptionUpdated.updateTime?.let { Instant.parse(it.toString()) },
                        createTime = Instant.parse(subscriptionUpdated.createTime.toString()),
                    )
                }
            )

            return newSubscriptionPayment
        } else {
            return null
        }

    }
}
