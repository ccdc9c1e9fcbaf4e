package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentDB
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.PaymentTypes
import com.lantenix.service.graphql.CreatePaymentPaymentMutation
import com.lantenix.service.graphql.CreatePaymentStripeRelationMutation
import java.util.UUID
import kotlinx.datetime.Instant

/**
 * This opt-in covers the whole object, so any experimental standard library API used in its
 * members compiles without a separate annotation on each one.
 */
@OptIn(ExperimentalStdlibApi::class)
object PaymentClient {


   /***
     * Create a Payment Record.
     *
     * @param typeFacilitator The payment facilitator.
     * @param typePayment The payment type.
     * @param paymentFacilitatorId The facilitator's relevant identifier (payment ID or return of cash transaction).
     * @param paymentMethodId The ID of the payment method's data (cached storage of card details).
     * @param amount The payment's amount.
     * @param currency The currency for the payment.
     * @param feeAmount The platform fee.
     * @param feeAmountFacilitator The payment facilitator's fee amount.
     * @param cashDrawerId If a cash payment, the cash drawer.
     * @param organizationId The merchant's organization.
     * @param storeId The merchant's store.
     * @param userId If cash, the user who was assigned to the cash drawer during the sale.
     * @param refund If the payment is a refund payment (not linked to a Stripe relation).
     * @param note The note's details.
     * @param platformOrigin The origin's platform of the payment.
     * @param paymentFacilitatorReferenceId The facilitator's reference ID of the payment.
     * @param terminalId The terminal the payment was taken on.
     * @param transactionId The payment's transaction ID; one is generated if absent.
     *
     * @return Returns the populated [PaymentDB] payment's data record, or null if a payment with
     * the transaction ID already exists or the payment could not be created.
     */
    suspend fun createPayment(
        typeFacilitator: PaymentFacilitatorTypes,
        typePayment:PaymentTypes,
        paymentFacilitatorId:String? = null,
        paymentMethodId: Int? = null,
        amount:Double,
        currency:String,
        feeAmount: Double,
        feeAmountFacilitator: Double,
        cashDrawerId: Int? = null,
        organizationId: Int,
        storeId: Int,
        userId: String? = null,
        refund: Boolean? = false,
        note: String? = null,
        platformOrigin: PaymentPlatformOriginTypes,
        paymentFacilitatorReferenceId: String,
        terminalId: Int? = null,
        transactionId: String? = null
    ): PaymentDB? {

        // Check if the payment is already generated (by transactionId).
        if(transactionId != null) {
            // This lookup runs only when the caller supplies a transaction ID, and it runs before
            // any Graphile client is built or any enum is converted. A duplicate therefore costs
            // one query and nothing else.
            val paymentDB = getPaymentByTransactionId(transactionId)

            // Validate the payment.
            if (paymentDB != null) {
                // A payment with this transaction ID already exists, so this returns before any
                // mutation is sent, and a repeated call with the same ID creates no second record.
                // The caller gets the same null as when the create call returns no payment, so a
                // null result alone does not say which case happened.
                return null
            }
        }

        // Generate a Graphile client.
        val graphileClient = getGraphileClient()

        // Generate the facilitator type for the payment.
        val gqlFacilitatorType = com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(typeFacilitator.name)

        // Generate the payment type.
        val gqlPaymentType = com.lantenix.service.graphql.type.PaymentTypes.safeValueOf(typePayment.name)

        // Generate the platform origin for the payment.
        val gqlOrigin = com.lantenix.service.graphql.type.PaymentPlatformOriginTypes.safeValueOf(platformOrigin.name)

        // Generate a transaction ID for the payment.
        val tId = transactionId ?: UUID.randomUUID().toString().substring(0, 13).filter {
            // The ID comes from the first 13 characters of a random UUID, which are 8 hex digits,
            // a hyphen and 4 more hex digits. The filter drops the hyphen and leaves 12
            // characters, so "123e4567-e89b-..." becomes "123e4567e89b". Those 12 hex digits come
            // before the UUID's version digit, so all 48 bits are random. A generated ID is never
            // checked against existing payments; the duplicate lookup above runs only for an ID
            // the caller passes in.
            it.isLetterOrDigit()
        }

        // Generate the payment.
        val createPaymentCall = graphileClient.mutation(

            CreatePaymentPaymentMutation(
                typeFacilitator = gqlFacilitatorType,
                typePayment = gqlPaymentType,
                paymentFacilitatorId = paymentFacilitatorId,
                paymentMethodId = paymentMethodId,
                amount = amount,
                currency = currency,
                feeAmount = feeAmount,
                feeAmountFacilitator = feeAmountFacilitator,
                cashDrawerId = cashDrawerId,
                note = note,
                platformOrigin = gqlOrigin,
                userId = userId,
                organizationId = organizationId,
                storeId = storeId,
                transactionId = tId,
                paymentFacilitatorReferenceId = paymentFacilitatorReferenceId,
                terminalId = terminalId
            )
        )

        // Execute the payment generation.
        val createPaymentRes = createPaymentCall.lanteNixExecute()

        // Generate the payment's response.
        val paymentRes = createPaymentRes.lanteNixData().upsertPaymentPayment?.paymentPayment?.paymentPaymentFragment
            ?: return null

        // Check if the payment is a non-refund Stripe payment.
        if(typeFacilitator == com.lantenix.client.model.payment.PaymentFacilitatorTypes.STRIPE && refund == false) {

            // Generate a Graphile client.
            val graphileClient2 = getGraphileClient()

            // Generate the payment's Stripe relation.
            val createStripeRelCall = graphileClient2.mutation(

                CreatePaymentStripeRelationMutation(
                    paymentPaymentId = paymentRes.id,
                    paymentFacilitatorId = paymentRes.paymentFacilitatorId!!,
                    userId = userId,
                    organizationId = organizationId,
                    storeId = storeId
                )
            )

            // Execute the call to create the Stripe relation.
            createStripeRelCall.lanteNixExecute()
        }

        // Populate and return the data.
        val paymentData = PaymentDB(
            id = paymentRes.id,
            transactionId = paymentRes.transactionId ?: "",
            typeFacilitator = com.lantenix.client.model.payment.PaymentFacilitatorTypes.toEnumType(paymentRes.typeFacilitator.name),
            typePayment = com.lantenix.client.model.payment.PaymentTypes.toEnumType(paymentRes.typePayment.name),
            paymentFacilitatorId = paymentRes.paymentFacilitatorId,
            paymentMethodId = paymentRes.paymentMethodId,
            amount = paymentRes.amount,
            feeAmount = paymentRes.feeAmount,
            feeAmountFacilitator = paymentRes.feeAmountFacilitator,
            cashDrawerId = paymentRes.cashDrawerId,
            organizationId = paymentRes.organizationId,
            storeId = paymentRes.storeId,
            userId = paymentRes.userId,
            createTime = Instant.parse("${paymentRes.createTime}"),
            updateTime = paymentRes.updateTime?.let { Instant.parse("${it}") },
            refunded = paymentRes.refunded,
            currency = paymentRes.currency,
            note = paymentRes.note,
            platformOrigin = com.lantenix.client.model.payment.PaymentPlatformOriginTypes.toEnumType(paymentRes.platformOrigin.name),
            paymentFacilitatorReferenceId = paymentFacilitatorReferenceId,
            terminalId = paymentRes.terminalId
        )

        // Return the data.
        return paymentData

    }
}
