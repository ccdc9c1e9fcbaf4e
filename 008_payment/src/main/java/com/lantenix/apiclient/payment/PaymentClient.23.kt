package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentCardIntentDB
import com.lantenix.client.model.payment.PaymentDB
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.PaymentTerminalReaderDB
import com.lantenix.client.model.stripe.PaymentIntent
import com.lantenix.client.model.stripe.StripePaymentIntentStatus
import com.lantenix.service.graphql.GetPaymentByTransactionIdQuery
import com.lantenix.service.graphql.GetPaymentCardIntentByIdQuery
import com.lantenix.service.graphql.GetPaymentCardIntentsByPaymentCardFacilitatorIdQuery
import com.lantenix.service.graphql.GetPaymentFacilitatorReaderByReaderFacilitatorQuery
import com.lantenix.service.graphql.UpdateDefaultPaymentFacilitatorReaderMutation
import kotlinx.datetime.Instant

/**
 * Each method builds a fresh query and runs it through getGraphileClient, converting generated
 * GraphQL types into the client model types.
 */
class PaymentClient {

    // Payment Card Intents
    // --------------------

    suspend fun getCardIntentById(
        paymentCardIntentId: Int
    ): PaymentCardIntentDB? {
        val query = GetPaymentCardIntentByIdQuery(paymentCardIntentId)

        val result = getGraphileClient().query(query)
            .lanteNixExecute()
            .lanteNixData()

        // Returns null when the intent row is missing or its fragment is absent; no exception is
        // thrown for a missing id.
        return result.paymentFacilitatorCardIntent?.paymentCardIntentFragment?.let {
            PaymentCardIntentDB(
                id = it.id,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                paymentIntentFacilitatorId = it.paymentIntentFacilitatorId,
                amount = it.amount,
                currency = it.currency,
                userId = it.userId,
                organizationId = it.organizationId,
                storeId = it.storeId,
                platformOrigin = PaymentPlatformOriginTypes.toEnumType(platformTypeString = it.platformOrigin.name),
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { updf ->
                    Instant.parse(updf.toString())
                },
                terminalId = it.terminalId,
                stripePaymentIntent = it.paymentPaymentsCardIntentsStripePaymentIntentsRelationByPaymentCardIntentId?.stripePaymentIntent?.stripePaymentIntentFragment?.let { pi ->
                    PaymentIntent(
                        id = pi.id,
                        customerId = pi.customerId,
                        accountId = pi.accountId,
                        status = StripePaymentIntentStatus.toEnumType(pi.status.name),
                        userId = pi.userId,
                        createTime = Instant.parse(pi.createTime.toString()),
                        referenceId = pi.referenceId
                    )
                }
            )
        }
    }

    suspend fun getCardIntentsByFacilitatorIntentId(paymentIntentFacilitatorId: String): List<PaymentCardIntentDB> {
        val query = GetPaymentCardIntentsByPaymentCardFacilitatorIdQuery(
            paymentCardIntentFacilitatorId = paymentIntentFacilitatorId
        )

        val result = getGraphileClient().query(query).lanteNixExecute().lanteNixData()
        val nodes = result.paymentFacilitatorCardIntents?.nodes

        // A null or empty node list yields an empty list rather than null, so callers can tell "no
        // matches" apart only by size, never by null.
        return if (nodes.isNullOrEmpty()) listOf()
        else nodes.map {
            // This mapping duplicates the one in getCardIntentById field for field; a change to
            // PaymentCardIntentDB has to be made in both places.
            PaymentCardIntentDB(
                id = it.paymentCardIntentFragment.id,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.paymentCardIntentFragment.typeFacilitator.name),
                paymentIntentFacilitatorId = it.paymentCardIntentFragment.paymentIntentFacilitatorId,
                amount = it.paymentCardIntentFragment.amount,
                currency = it.paymentCardIntentFragment.currency,
                userId = it.paymentCardIntentFragment.userId,
                organizationId = it.paymentCardIntentFragment.organizationId,
                storeId = it.paymentCardIntentFragment.storeId,
                platformOrigin = PaymentPlatformOriginTypes.toEnumType(platformTypeString = it.paymentCardIntentFragment.platformOrigin.name),
                createTime = Instant.parse(it.paymentCardIntentFragment.createTime.toString()),
                updateTime = it.paymentCardIntentFragment.updateTime?.let { updf ->
                    Instant.parse(updf.toString())
                },
                terminalId = it.paymentCardIntentFragment.terminalId,
                stripePaymentIntent = it.paymentCardIntentFragment.paymentPaymentsCardIntentsStripePaymentIntentsRelationByPaymentCardIntentId?.stripePaymentIntent?.stripePaymentIntentFragment?.let { pi ->
                    PaymentIntent(
                        id = pi.id,
                        customerId = pi.customerId,
                        accountId = pi.accountId,
                        status = StripePaymentIntentStatus.toEnumType(pi.status.name),
                        userId = pi.userId,
                        createTime = Instant.parse(pi.createTime.toString()),
                        referenceId = pi.referenceId
                    )
                }
            )
        }
    }

    // Payments
    // --------

    suspend fun getPaymentByTransactionId(transactionId: String): PaymentDB? {
        val query = GetPaymentByTransactionIdQuery(
            transactionId = transactionId
        )

        // Only the first matching node is used; any further payments sharing the transaction id
        // are ignored, and no match gives null.
        val result = getGraphileClient().query(query).lanteNixExecute().lanteNixData()
            .paymentPayments?.nodes?.firstOrNull()?.paymentPaymentFragment?.let {
                toPaymentDB(it)
            }

        return result
    }

    suspend fun getPaymentFacilitatorReaderByReaderFacilitator(
        readerFacilitatorId: String
    ): PaymentTerminalReaderDB? {
        val query = GetPaymentFacilitatorReaderByReaderFacilitatorQuery(readerFacilitatorId)

        // As with payments, only the first reader matching the facilitator id is returned, or null
        // when none match.
        val result = getGraphileClient().query(query).lanteNixExecute().lanteNixData()
            .paymentFacilitatorTerminalReaders?.nodes?.firstOrNull()?.paymentFacilitatorTerminalReaderFragment?.let {
                toPaymentTerminalReaderDB(it)
            }

        return result
    }

    suspend fun updateDefaultReader(
        organizationId: Int,
        storeId: Int,
        readerId: Int,
        isDefault: Boolean
    ) {
        // The reader is identified by organization, store and reader id together, so all three
        // must refer to the same row for the flag to change.
        val query = UpdateDefaultPaymentFacilitatorReaderMutation(
            paymentFacilitatorReaderIdorganizationId = organizationId,
            paymentFacilitatorReaderIdstoreId = storeId,
            paymentFacilitatorReaderId = readerId,
            isDefault = isDefault
        )
        // The mutation result is not read; lanteNixExecute is still called so the request is
        // actually sent.
        getGraphileClient().mutation(query).lanteNixExecute()
    }

}
