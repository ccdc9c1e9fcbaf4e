package com.lantenix.apiclient.subscription

import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionPaymentDB
import com.lantenix.client.model.subscription.SubscriptionPaymentStatusPoolType
import com.lantenix.service.graphql.CreateSubscriptionPaymentsMutation
import com.lantenix.service.graphql.type.PaymentFacilitatorTypes
import com.lantenix.service.graphql.type.SubscriptionPaymentPoolStatusTypes
import kotlinx.datetime.Instant

/**
 * Holds no state, so one instance can serve every call.
 */
class SubscriptionClient{

    // Creates a subscription payment through a GraphQL mutation and maps the reply back
    // into a SubscriptionPaymentDB; returns null when the reply holds no payment.
    suspend fun createSubscriptionPayment(
        subscriptionPayment: SubscriptionPaymentDB,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null,
    ): SubscriptionPaymentDB?{
        val client = getClientWithSecurity(
            tokenAuth = tokenAuth,
            securityValuesLanteNixPlain,
            plainUser,
            serverSecretKey
        )
        // The outgoing enums are converted by name through safeValueOf, so the local and GraphQL
        // enum constants are expected to share names.
        val call =
            client.mutation(
                CreateSubscriptionPaymentsMutation(
                    facilitator = PaymentFacilitatorTypes.safeValueOf(subscriptionPayment.facilitator.name),
                    subscriptionFacilitatorId = subscriptionPayment.subscriptionFacilitatorId,
                    subscriptionId = subscriptionPayment.subscriptionId,
                    storeUid = subscriptionPayment.storeId,
                    organizationUid = subscriptionPayment.organizationId,
                    paymentFacilitatorId = subscriptionPayment.paymentFacilitatorId,
                    status = SubscriptionPaymentPoolStatusTypes.safeValueOf(subscriptionPayment.status.name),
                    paymentCreditCardId = subscriptionPayment.paymentCreditCardId
                )
            )
        val res = call.lanteNixExecute()
        // A null at any level of the reply (no data, no mutation result, no payment) yields null
        // and not an exception.
        val subscriptionData = res.data?.createSubscriptionPayment?.subscriptionPayment
        // The reply's facilitator and status are mapped back into the local enums by matching
        // rawValue against the local constant names with valueOf. This throws
        // IllegalArgumentException when the server sends a value that has no local constant of the
        // same name.
        return subscriptionData?.let { payment ->
            SubscriptionPaymentDB(
                id = payment.id,
                subscriptionId = payment.subscriptionId,
                facilitator = com.lantenix.client.model.payment.PaymentFacilitatorTypes.valueOf(payment.facilitator.rawValue),
                subscriptionFacilitatorId = payment.subscriptionFacilitatorId,
                paymentFacilitatorId = payment.paymentFacilitatorId,
                status = SubscriptionPaymentStatusPoolType.valueOf(payment.status.rawValue),
                attempt = payment.attempt,
                organizationId = payment.organizationId,
                storeId = payment.storeId,
                createTime = Instant.parse(payment.createTime.toString()),
                updateTime = payment.updateTime?.let{ Instant.parse(it.toString()) }
            )
        }
    }
}
