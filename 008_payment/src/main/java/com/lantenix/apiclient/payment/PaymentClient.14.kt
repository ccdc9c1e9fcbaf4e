package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentDB
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.PaymentRefundDB
import com.lantenix.client.model.payment.PaymentRefundTypes
import com.lantenix.client.model.payment.PaymentTypes
import com.lantenix.service.graphql.GetPaymentRefundByIdQuery
import com.lantenix.service.graphql.GetPaymentRefundsByPaymentFacilitatorIdQuery
import com.lantenix.service.graphql.GetPaymentRefundsByRefundFacilitatorIdQuery
import kotlinx.datetime.Instant

/**
 * Each lookup runs one GraphQL query and maps the refund fragment field by field into
 * PaymentRefundDB; failures from the call itself come from lanteNixExecute and lanteNixData.
 */
class PaymentClient {

    /**
     * Returns the refund with this id, or null when none exists; the attached payment is not
     * loaded here.
     */
    suspend fun getFacilitatorRefundById(refundId: Int): PaymentRefundDB? {
        val call = getGraphileClient().query(GetPaymentRefundByIdQuery(refundId))

        val response = call.lanteNixExecute()
        // A refund that the server does not find comes back as a null field, which this method
        // returns as null and does not throw.
        val data = response.lanteNixData().paymentFacilitatorRefund?.paymentFacilitatorRefundFragment

        if (data == null) {
            return null
        }

        val id = data.id
        val typeF = data.typeFacilitator
        // The generated GraphQL enum is mapped to the model enum by its constant name, so both
        // enums must keep matching names for each value.
        val typeFacilitator = PaymentFacilitatorTypes.toEnumType(typeF.name)
        val typeR = data.typeRefund
        val typeRefund = PaymentRefundTypes.toEnumType(typeR.name)
        val payFacId = data.paymentFacilitatorId
        val refFacId = data.refundFacilitatorId
        val paymentId = data.paymentId
        val amount = data.amount
        val feeAmount = data.feeAmount
        val organizationId = data.organizationId
        val storeId = data.storeId
        val userId = data.userId
        // The GraphQL scalar is turned into text and parsed as an ISO-8601 instant, so a value
        // that does not render in that form throws here instead of yielding null.
        val createTime = Instant.parse(data.createTime.toString())
        // The update time is optional: a refund that was never updated keeps a null updateTime,
        // unlike the required createTime.
        val updateTime = data.updateTime?.let { Instant.parse(it.toString()) }
        val currency = data.currency
        val platOrig = data.platformOrigin
        val platformOrigin = PaymentPlatformOriginTypes.toEnumType(platOrig.name)

        return PaymentRefundDB(
            id = id,
            typeFacilitator = typeFacilitator,
            typeRefund = typeRefund,
            paymentFacilitatorId = payFacId,
            refundFacilitatorId = refFacId,
            paymentId = paymentId,
            amount = amount,
            currency = currency,
            feeAmount = feeAmount,
            userId = userId,
            organizationId = organizationId,
            storeId = storeId,
            platformOrigin = platformOrigin,
            createTime = createTime,
            updateTime = updateTime
        )
    }

    /**
     * Returns every refund whose payment facilitator id matches, each without its payment.
     */
    suspend fun getFacilitatorRefundsByPaymentFacilitatorId(paymentFacilitatorId: String): List<PaymentRefundDB> {
        val call = getGraphileClient().query(
            GetPaymentRefundsByPaymentFacilitatorIdQuery(paymentFacilitatorId)
        )

        val response = call.lanteNixExecute()
        val refunds = response.lanteNixData().paymentFacilitatorRefunds?.nodes

        // A missing connection and an empty node list both give an empty list, so callers never
        // see null and cannot tell the two apart.
        return if (refunds.isNullOrEmpty()) {
            listOf()
        } else {
            refunds.map {
                val data = it.paymentFacilitatorRefundFragment

                val id = data.id
                val typeF = data.typeFacilitator
                val typeFacilitator = PaymentFacilitatorTypes.toEnumType(typeF.name)
                val typeR = data.typeRefund
                val typeRefund = PaymentRefundTypes.toEnumType(typeR.name)
                val payFacId = data.paymentFacilitatorId
                val refFacId = data.refundFacilitatorId
                val paymentId = data.paymentId
                val amount = data.amount
                val feeAmount = data.feeAmount
                val organizationId = data.organizationId
                val storeId = data.storeId
                val userId = data.userId
                val createTime = Instant.parse(data.createTime.toString())
                val updateTime = data.updateTime?.let { Instant.parse(it.toString()) }
                val currency = data.currency
                val platOrig = data.platformOrigin
                val platformOrigin = PaymentPlatformOriginTypes.toEnumType(platOrig.name)

                PaymentRefundDB(
                    id = id,
                    typeFacilitator = typeFacilitator,
                    typeRefund = typeRefund,
                    paymentFacilitatorId = payFacId,
                    refundFacilitatorId = refFacId,
                    paymentId = paymentId,
                    amount = amount,
                    currency = currency,
                    feeAmount = feeAmount,
                    userId = userId,
                    organizationId = organizationId,
                    storeId = storeId,
                    platformOrigin = platformOrigin,
                    createTime = createTime,
                    updateTime = updateTime
                )
            }
        }
    }

    /**
     * Returns every refund whose refund facilitator id matches, each with its payment when the
     * response includes one.
     */
    suspend fun getFacilitatorRefundsByRefundFacilitatorId(refundFacilitator: String): List<PaymentRefundDB> {
        val call = getGraphileClient().query(
            GetPaymentRefundsByRefundFacilitatorIdQuery(refundFacilitator)
        )

        val response = call.lanteNixExecute()
        val refunds = response.lanteNixData().paymentFacilitatorRefunds?.nodes

        // As with the payment facilitator lookup, no match yields an empty list rather than null.
        return if (refunds.isNullOrEmpty()) {
            listOf()
        } else {
            refunds.map {
                val data = it.paymentFacilitatorRefundFragment
                val id = data.id
                val typeF = data.typeFacilitator
                val typeFacilitator = PaymentFacilitatorTypes.toEnumType(typeF.name)
                val typeR = data.typeRefund
                val typeRefund = PaymentRefundTypes.toEnumType(typeR.name)
                val payFacId = data.paymentFacilitatorId
                val refFacId = data.refundFacilitatorId
                val paymentId = data.paymentId
                val amount = data.amount
                val feeAmount = data.feeAmount
                val organizationId = data.organizationId
                val storeId = data.storeId
                val userId = data.userId
                val createTime = Instant.parse(data.createTime.toString())
                val updateTime = data.updateTime?.let { Instant.parse(it.toString()) }
                val currency = data.currency

                // Only this method maps the attached payment; it is null when the response has no
                // payment node, and the refund is still returned without it.
                val payment = it.payment?.let { payment ->
                    val data = payment.paymentPaymentFragment
                    val id = data.id
                    // A missing transaction id is stored as an empty string, so PaymentDB always
                    // gets a non-null value here.
                    val transactionId = data.transactionId ?: ""
                    val typeF = data.typeFacilitator
                    val typeFacilitator = PaymentFacilitatorTypes.toEnumType(typeF.name)
                    val typeP = data.typePayment
                    val typePayment = PaymentTypes.toEnumType(typeP.name)
                    val payFacId = data.paymentFacilitatorId
                    val payMetId = data.paymentMethodId
                    val amount = data.amount
                    val feeAmount = data.feeAmount
                    val feeAmountFacilitator = data.feeAmountFacilitator
                    val carDrwrId = data.cashDrawerId
                    val organizationId = data.organizationId
                    val storeId = data.storeId
                    val userId = data.userId
                    val createTime = Instant.parse(data.createTime.toString())
                    // The null check is on data.updateTime, and the value parsed inside the block
                    // is that same field; the payment is left with a null update time when it is
                    // absent.
                    val updateTime = data.updateTime?.let { Instant.parse(data.updateTime.toString()) }
                    val refunded = data.refunded
                    val currency = data.currency
                    val note = data.note
                    val platOrig = data.platformOrigin
                    val platformOrigin = PaymentPlatformOriginTypes.toEnumType(platOrig.name)
                    val payFacRefId = data.paymentFacilitatorReferenceId
                    val terminalId = data.terminalId
                    PaymentDB(
                        id = id,
                        transactionId = transactionId,
                        typeFacilitator = typeFacilitator,
                        typePayment = typePayment,
                        paymentFacilitatorId = payFacId,
                        paymentMethodId = payMetId,
                        amount = amount,
                        currency = currency,
                        feeAmount = feeAmount,
                        feeAmountFacilitator = feeAmountFacilitator,
                        refunded = refunded,
                        cashDrawerId = carDrwrId,
                        userId = userId,
                        organizationId = organizationId,
                        storeId = storeId,
                        createTime = createTime,
                        updateTime = updateTime,
                        note = note,
                        platformOrigin = platformOrigin,
                        null,
                        paymentFacilitatorReferenceId = payFacRefId,
                        terminalId = terminalId
                    )
                }

                // The platform origin is read after the payment block because the inner block
                // declares its own data, id and platformOrigin; here data is again the refund
                // fragment.
                val platOrig = data.platformOrigin
                val platformOrigin = PaymentPlatformOriginTypes.toEnumType(platOrig.name)

                PaymentRefundDB(
                    id = id,
                    typeFacilitator = typeFacilitator,
                    typeRefund = typeRefund,
                    paymentFacilitatorId = payFacId,
                    refundFacilitatorId = refFacId,
                    paymentId = paymentId,
                    amount = amount,
                    currency = currency,
                    feeAmount = feeAmount,
                    payment = payment,
                    userId = userId,
                    organizationId = organizationId,
                    storeId = storeId,
                    platformOrigin = platformOrigin,
                    createTime = createTime,
                    updateTime = updateTime
                )
            }
        }
    }
}
