package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentDB
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.PaymentRefundDB
import com.lantenix.client.model.payment.PaymentRefundTypes
import com.lantenix.client.model.payment.PaymentTypes
import com.lantenix.service.graphql.UpdatePaymentPaymentMutation
import com.lantenix.service.graphql.type.PaymentPaymentPatch
import com.lantenix.service.graphql.type.UpdatePaymentPaymentInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant

/**
 * Each enum is carried across by its constant name, so the client and service enums must keep the
 * same names. The service PaymentTypes.valueOf throws IllegalArgumentException on a name it lacks.
 */
class PaymentClient {

    /**
     * Updates the given fields of a payment; fields left null are not sent.
     * Returns the updated payment, or null when the server returns none.
     */
    suspend fun updatePaymentById(
        id: Int,
        typePayment: PaymentTypes? = null,
        amount: Double? = null,
        refunded: Boolean? = null,
        cashDrawerId: Int? = null,
    ): PaymentDB? {

        val graphileClient = getGraphileClient()

        // Optional.presentIfNotNull leaves a null argument absent, so the patch can only set
        // fields and never clear one to null; a call with every field null still sends the
        // mutation with an empty patch.
        val updateInput = UpdatePaymentPaymentInput(
            paymentPatch = PaymentPaymentPatch(
                typePayment = Optional
                    .presentIfNotNull(typePayment?.name?.let { com.lantenix.service.graphql.type.PaymentTypes.valueOf(it) }),
                amount = Optional.presentIfNotNull(amount),
                refunded = Optional.presentIfNotNull(refunded),
                cashDrawerId = Optional.presentIfNotNull(cashDrawerId)
            ),
            id = id
        )

        val mutation = UpdatePaymentPaymentMutation(input = updateInput)

        // A missing result, payload or fragment at any step ends the chain with null, and the
        // method then returns null without an exception.
        val paymentResponse = graphileClient
            .mutation(mutation)
            .lanteNixExecute()
            .lanteNixData()
            .updatePaymentPayment
            ?.paymentPayment
            ?.paymentPaymentFragment

        // Timestamps from the response are turned into strings and parsed with Instant.parse,
        // which throws if the text is not an ISO-8601 instant. A null transactionId becomes an
        // empty string, while updateTime stays null when the server sends none.
        return paymentResponse?.let { paymentUpdated ->

            PaymentDB(
                id = paymentUpdated.id,
                transactionId = paymentUpdated.transactionId ?: "",
                typeFacilitator = PaymentFacilitatorTypes
                    .toEnumType(paymentUpdated.typeFacilitator.name),
                typePayment = PaymentTypes
                    .toEnumType(paymentUpdated.typePayment.name),
                paymentFacilitatorId = paymentUpdated.paymentFacilitatorId,
                paymentMethodId = paymentUpdated.paymentMethodId,
                amount = paymentUpdated.amount,
                feeAmount = paymentUpdated.feeAmount,
                feeAmountFacilitator = paymentUpdated.feeAmountFacilitator,
                refunded = paymentUpdated.refunded,
                cashDrawerId = paymentUpdated.cashDrawerId,
                organizationId = paymentUpdated.organizationId,
                storeId = paymentUpdated.storeId,
                userId = paymentUpdated.userId,
                createTime = Instant.parse(paymentUpdated.createTime.toString()),
                updateTime = paymentUpdated.updateTime
                    ?.let { Instant.parse(it.toString()) },
                currency = paymentUpdated.currency,
                note = paymentUpdated.note,
                paymentFacilitatorRefunds = paymentUpdated.paymentFacilitatorRefundsByPaymentId.nodes.map { refundNode ->

                    with(refundNode.paymentFacilitatorRefundFragment) {
                        // Inside with, the name id would resolve to the fragment's own id before
                        // the method parameter, so this.id is written out to make plain that each
                        // refund keeps its own identifier. This.amount likewise takes the refund's
                        // amount, not the amount argument passed in for the update.
                        PaymentRefundDB(
                            id = this.id,
                            typeFacilitator = PaymentFacilitatorTypes
                                .toEnumType(typeFacilitator.name),
                            typeRefund = PaymentRefundTypes
                                .toEnumType(typeRefund.name),
                            paymentFacilitatorId = paymentFacilitatorId,
                            refundFacilitatorId = refundFacilitatorId,
                            paymentId = paymentId,
                            amount = this.amount,
                            currency = currency,
                            feeAmount = feeAmount,
                            userId = userId,
                            organizationId = organizationId,
                            storeId = storeId,
                            platformOrigin = PaymentPlatformOriginTypes
                                .toEnumType(platformOrigin.name),
                            createTime = Instant.parse(createTime.toString()),
                            updateTime = updateTime?.let { Instant.parse(it.toString()) }
                        )
                    }
                },
                platformOrigin = PaymentPlatformOriginTypes
                    .toEnumType(paymentUpdated.platformOrigin.name),
                paymentFacilitatorReferenceId = paymentUpdated.paymentFacilitatorReferenceId,
                terminalId = paymentUpdated.terminalId
            )
        }
    }
}
