package com.lantenix.apiclient.subscription

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.SecurityValuesLanteNixPlain
import com.lantenix.client.model.subscription.SubscriptionPaymentDB
import com.lantenix.client.model.subscription.SubscriptionPaymentStatusPoolType
import com.lantenix.service.graphql.GetSubscriptionPaymentsByIdQuery
import com.lantenix.service.graphql.GetSubscriptionPaymentsBySubscriptionIdQuery
import com.lantenix.service.graphql.GetTotalProcessedPaymentsByStoreIdAndSubscriptionIdAndFacilitatorAndCreditCardIdQuery
import kotlinx.datetime.Instant

class SubscriptionClient {

    suspend fun getSubscriptionPaymentsBySubscriptionId(
        subscriptionId: Int,
        tokenAuth: String,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false
    ): List<SubscriptionPaymentDB>? {

        val apolloClient = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)

        val call = apolloClient.query(
            query = GetSubscriptionPaymentsBySubscriptionIdQuery(
                subscriptionId = subscriptionId
            )
        )

        val res = call.lanteNixExecute().lanteNixData().subscriptionPayments

        // Both a missing result and an empty node list give null, so callers never receive an
        // empty list.
        if (res?.nodes.isNullOrEmpty()) {
            return null
        }
        // Payments are returned in descending order.
        val mList = res?.nodes!!.sortedWith(SubscriptionClientGetSubscriptionPaymentsBySubscriptionIdInlinedSortedByDescendingClosure())

        val lst = mList?.map { mSub ->

            SubscriptionPaymentDB(mSub.id, mSub.subscriptionId,
                PaymentFacilitatorTypes.valueOf(mSub.facilitator.rawValue),
                mSub.subscriptionFacilitatorId,
                mSub.paymentFacilitatorId,
                status = SubscriptionPaymentStatusPoolType.valueOf(mSub.status.rawValue),
                attempt = mSub.attempt,
                organizationId = mSub.organizationId,
                storeId = mSub.storeId,
                createdAt = Instant.parse(mSub.createTime.toString()),
                updatedAt = if (mSub.updateTime == null) null else Instant.parse(mSub.updateTime.toString())
            )
        }
        return lst
    }

    suspend fun getTotalProcessedPaymentsByStoreIdAndSubscriptionIdAndPaymentFacilitatorId(
        subscriptionId: Int,
        facilitator: PaymentFacilitatorTypes,
        paymentCreditCardId: Int,
        storeId: String,
        tokenAuth: String? = null,
        securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null,
        plainUser: Boolean? = false,
        serverSecretKey: String? = null
    ): Int {
        // Unlike the other queries, tokenAuth may be null here, and a serverSecretKey can be
        // passed to the client instead.
        val apolloClient = getClientWithSecurity(tokenAuth = tokenAuth, securityValuesLanteNixPlain = securityValuesLanteNixPlain, plainUser = plainUser, serverSecretKey = serverSecretKey)

        val call = apolloClient.query(
            GetTotalProcessedPaymentsByStoreIdAndSubscriptionIdAndFacilitatorAndCreditCardIdQuery(
                storeId = storeId,
                subscriptionId = subscriptionId,
                facilitator = com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(facilitator.name),
                paymentCreditCardId = paymentCreditCardId
            )
        )

        val res = call.lanteNixExecute()

        // Throws a NullPointerException when the response has no subscriptionPayments or no
        // totalCount, so callers get an exception rather than a zero.
        return res.lanteNixData().subscriptionPayments?.totalCount!!
    }

    suspend fun getSubscriptionPaymentById(id: Int, tokenAuth: String, securityValuesLanteNixPlain: SecurityValuesLanteNixPlain? = null, plainUser: Boolean? = false): SubscriptionPaymentDB? {

        val apolloClient = getClientWithSecurity(tokenAuth, securityValuesLanteNixPlain, plainUser)

        val call = apolloClient.query(
            query = GetSubscriptionPaymentsByIdQuery(
                id = id
            )
        )

        val res = call.lanteNixExecute().lanteNixData()
        val mSub = res.subscriptionPayment

        // A payment that does not exist comes back as null rather than as an exception.
        if (mSub != null) {
            return SubscriptionPaymentDB(mSub.id, mSub.subscriptionId,
                PaymentFacilitatorTypes.valueOf(mSub.facilitator.rawValue),
                mSub.subscriptionFacilitatorId,
                mSub.paymentFacilitatorId,
                status = SubscriptionPaymentStatusPoolType.valueOf(mSub.status.rawValue),
                attempt = mSub.attempt,
                organizationId = mSub.organizationId,
                storeId = mSub.storeId,
                createdAt = Instant.parse(mSub.createTime.toString()),
                updatedAt = if (mSub.updateTime == null) null else Instant.parse(mSub.updateTime.toString())
            )
        }

        return null
    }

}
