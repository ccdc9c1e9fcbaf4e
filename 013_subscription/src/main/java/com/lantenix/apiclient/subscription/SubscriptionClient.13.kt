package com.lantenix.apiclient.subscription

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionPaymentDB
import com.lantenix.client.model.subscription.SubscriptionPaymentStatusPoolType
import com.lantenix.service.graphql.GetSubscriptionPaymentsByStatusAndFacilitatorTypeQuery
import com.lantenix.service.graphql.type.PaymentFacilitatorTypes
import com.lantenix.service.graphql.type.SubscriptionPaymentPoolStatusTypes
import kotlinx.datetime.Instant

class SubscriptionClient {
    // Fetches subscription payments with the given facilitator and status; returns null when none are found.
    suspend fun getSubscriptionPaymentsByStatusAndFacilitatorType(
        facilitator: com.lantenix.client.model.payment.PaymentFacilitatorTypes,
        status: SubscriptionPaymentStatusPoolType,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null
    ): List<SubscriptionPaymentDB>? {

        // Every auth argument is optional and passed through unchanged, so which credentials reach
        // the query is decided by getClientWithSecurity.
        val client = getClientWithSecurity(
            tokenAuth = tokenAuth,
            securityValuesLanteNixPlain = securityValuesLanteNixPlain,
            plainUser = plainUser,
            serverSecretKey = serverSecretKey
        )
        // Enums cross between the client model and the GraphQL types by constant name, so both
        // enums must keep matching names; safeValueOf is used outbound, while the inbound valueOf
        // calls below throw on a name the client model lacks.
        val call = client.query(GetSubscriptionPaymentsByStatusAndFacilitatorTypeQuery(
            facilitatorType = PaymentFacilitatorTypes.safeValueOf(facilitator.name),
            status = SubscriptionPaymentPoolStatusTypes.safeValueOf(status.name)
        ))
        val res = call.lanteNixExecute()
        // An empty node list is turned into null, like a missing one, so callers see one "nothing
        // found" case and never an empty list.
        return res.lanteNixData().subscriptionPayments?.nodes?.takeUnless { it.isEmpty() }?.let {
            // Timestamps are re-parsed from their string form into kotlinx Instant; updateTime
            // stays null when absent, createTime is required.
            it.map { subscriptionPayment ->
                SubscriptionPaymentDB(
                    id = subscriptionPayment.id,
                    createTime = Instant.parse(subscriptionPayment.createTime.toString()),
                    updateTime = subscriptionPayment.updateTime?.let { it1 -> Instant.parse(it1.toString()) },
                    subscriptionFacilitatorId = subscriptionPayment.subscriptionFacilitatorId,
                    subscriptionId = subscriptionPayment.subscriptionId,
                    facilitator = com.lantenix.client.model.payment.PaymentFacilitatorTypes.valueOf(subscriptionPayment.facilitator.rawValue),
                    storeId = subscriptionPayment.storeId,
                    organizationId = subscriptionPayment.organizationId,
                    paymentFacilitatorId = subscriptionPayment.paymentFacilitatorId,
                    status = SubscriptionPaymentStatusPoolType.valueOf(subscriptionPayment.status.rawValue),
                    attempt = subscriptionPayment.attempt
                )
            }
        }
    }
}
