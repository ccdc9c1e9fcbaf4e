package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentDB
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.PaymentRefundDB
import com.lantenix.client.model.payment.PaymentRefundTypes
import com.lantenix.client.model.payment.PaymentTypes
import com.lantenix.client.model.stripe.Refund
import com.lantenix.client.model.stripe.StripeRefundReasonTypes
import com.lantenix.client.model.stripe.StripeRefundStatus
import com.lantenix.service.graphql.GetPaymentPaymentByIdQuery
import com.lantenix.service.graphql.GetPaymentPaymentsByPaymentFacilitatorIdQuery
import kotlinx.datetime.Instant

// Fetches payments from the GraphQL service and converts them into payment models with their refunds.
class PaymentClient {

    /**
     * Loads one payment by its numeric id, together with its facilitator refunds and its Stripe
     * refunds. Returns null only when the service reports no payment for that id. Request or data
     * errors are left to lanteNixExecute and lanteNixData.
     */
    suspend fun getPaymentById(id: Int): PaymentDB? {
        // The early return comes before any conversion, so a missing payment never reaches the
        // enum or time parsing below.
        val paymentPayment = getGraphileClient()
            .query(GetPaymentPaymentByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData()
            .paymentPayment
                ?: return null
        // The payment and every nested refund convert their enum fields by the GraphQL enum's
        // name. The GraphQL schema and the model enums must therefore keep matching constant
        // names. Their create and update times go through toString and Instant.parse, so those
        // scalars must print as ISO-8601 instants. A null update time stays null instead of
        // failing. A null transaction id becomes an empty string. The Stripe refunds use !! on
        // each relation's stripeRefund, so a relation row without a linked refund throws instead
        // of being skipped.
        return paymentPayment.paymentPaymentFragment.let { paymentDB ->
            PaymentDB(
                paymentId = paymentDB.id,
                transactionId = paymentDB.transactionId ?: "",
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(paymentDB.typeFacilitator.name),
                typePayment = PaymentTypes.toEnumType(paymentDB.typePayment.name),
                paymentFacilitatorId = paymentDB.paymentFacilitatorId,
                paymentMethodId = paymentDB.paymentMethodId,
                authAmount = paymentDB.amount,
                authAmountCurrency = paymentDB.currency,
                feeAmountLanteNix = paymentDB.feeAmount,
                feeAmountPaymentFacilitator = paymentDB.feeAmountFacilitator,
                amountRefunded = paymentDB.refunded,
                cashDrawerId = paymentDB.cashDrawerId,
                orgId = paymentDB.organizationId,
                storeId = paymentDB.storeId,
                employeeId = paymentDB.userId,
                createAt = Instant.parse(paymentDB.createTime.toString()),
                updateAt = paymentDB.updateTime?.let{ Instant.parse(it.toString()) },
                note = paymentDB.note,
                paymentRefunds = paymentDB.paymentFacilitatorRefundsByPaymentId.nodes.map { paymentRefundDB ->
                    paymentRefundDB.paymentFacilitatorRefundFragment.let {refundDB ->
                        PaymentRefundDB(
                            paymentRefundId = refundDB.id,
                            typeFacilitator = PaymentFacilitatorTypes.toEnumType(refundDB.typeFacilitator.name),
                            typeRefund = PaymentRefundTypes.toEnumType(refundDB.typeRefund.name),
                            paymentFacilitatorId = refundDB.paymentFacilitatorId,
                            refundFacilitatorId = refundDB.refundFacilitatorId,
                            paymentId = refundDB.paymentId,
                            authAmount = refundDB.amount,
                            authAmountCurrency = refundDB.currency,
                            feeAmountLanteNix = refundDB.feeAmount,
                            employeeId = refundDB.userId,
                            orgId = refundDB.organizationId,
                            storeId = refundDB.storeId,
                            platformOrigin = PaymentPlatformOriginTypes.toEnumType(refundDB.platformOrigin.name),
                            createAt = Instant.parse(refundDB.createTime.toString()),
                            updateAt = refundDB.updateTime?.let{ Instant.parse(it.toString()) },
                        )
                    }
                },
                stripeRefunds = paymentDB.paymentFacilitatorRefundsStripeRefundsRelationsByPaymentId.nodes.map { stripeRefundDB ->
                    stripeRefundDB.stripeRefund!!.stripeRefundFragment.let { refundDB ->
                        Refund(
                            id = refundDB.id,
                            reason = StripeRefundReasonTypes.toEnumType(refundDB.typeReason.name),
                            status = StripeRefundStatus.toEnumType(refundDB.status.name),
                            chargeId = refundDB.chargeId,
                            paymentIntent = refundDB.paymentIntentId,
                            customerId = refundDB.customerId,
                            accountId = refundDB.accountId,
                            orgId = refundDB.userId,
                            createAt = Instant.parse(refundDB.createTime.toString()),
                            updateAt = refundDB.updateTime?.let{ Instant.parse(it.toString()) },
                        )
                    }
                },
                platformOrigin = PaymentPlatformOriginTypes.toEnumType(paymentDB.platformOrigin.name),
                paymentFacilitatorReferenceId = paymentDB.paymentFacilitatorReferenceId,
                terminalId = paymentDB.terminalId,
            )
        }
    }

    /**
     * Loads every payment that carries the given facilitator id. A missing result and an empty
     * result both give an empty list, never null. The order of the list is whatever order the
     * service returns the nodes in.
     */
    suspend fun getPaymentsByPaymentFacilitatorId(
        paymentFacilitatorId: String
    ): List<PaymentDB> {
        val paymentPayments = getGraphileClient()
            .query(GetPaymentPaymentsByPaymentFacilitatorIdQuery(paymentFacilitatorId))
            .lanteNixExecute()
            .lanteNixData()
            .paymentPayments
            ?.nodes

        // The null check and the empty check are combined, so a missing payments field and zero
        // nodes give the same answer.
        if (paymentPayments.isNullOrEmpty()) { return emptyList() }
        // This mapping repeats the one in getPaymentById but sets no stripeRefunds, so the Stripe
        // refunds are never filled in on payments found by facilitator id. It also uses no !!, so
        // a missing Stripe refund cannot make this lookup throw. A change to the field mapping has
        // to be made in both places.
        return paymentPayments.map { getPaymentPaymentsByPaymentFacilitatorIdNode ->
            getPaymentPaymentsByPaymentFacilitatorIdNode.paymentPaymentFragment.let { paymentDB ->
                PaymentDB(
                    paymentId = paymentDB.id,
                    transactionId = paymentDB.transactionId ?: "",
                    typeFacilitator = PaymentFacilitatorTypes.toEnumType(paymentDB.typeFacilitator.name),
                    typePayment = PaymentTypes.toEnumType(paymentDB.typePayment.name),
                    paymentFacilitatorId = paymentDB.paymentFacilitatorId,
                    paymentMethodId = paymentDB.paymentMethodId,
                    authAmount = paymentDB.amount,
                    authAmountCurrency = paymentDB.currency,
                    feeAmountLanteNix = paymentDB.feeAmount,
                    feeAmountPaymentFacilitator = paymentDB.feeAmountFacilitator,
                    amountRefunded = paymentDB.refunded,
                    cashDrawerId = paymentDB.cashDrawerId,
                    orgId = paymentDB.organizationId,
                    storeId = paymentDB.storeId,
                    employeeId = paymentDB.userId,
                    createAt = Instant.parse(paymentDB.createTime.toString()),
                    updateAt = paymentDB.updateTime?.let{ Instant.parse(it.toString()) },
                    note = paymentDB.note,
                    paymentRefunds = paymentDB.paymentFacilitatorRefundsByPaymentId.nodes.map { paymentRefundDB ->
                        paymentRefundDB.paymentFacilitatorRefundFragment.let { refundDB ->
                            PaymentRefundDB(
                                paymentRefundId = refundDB.id,
                                typeFacilitator = PaymentFacilitatorTypes.toEnumType(refundDB.typeFacilitator.name),
                                typeRefund = PaymentRefundTypes.toEnumType(refundDB.typeRefund.name),
                                paymentFacilitatorId = refundDB.paymentFacilitatorId,
                                refundFacilitatorId = refundDB.refundFacilitatorId,
                                paymentId = refundDB.paymentId,
                                authAmount = refundDB.amount,
                                authAmountCurrency = refundDB.currency,
                                feeAmountLanteNix = refundDB.feeAmount,
                                employeeId = refundDB.userId,
                                orgId = refundDB.organizationId,
                                storeId = refundDB.storeId,
                                platformOrigin = PaymentPlatformOriginTypes.toEnumType(refundDB.platformOrigin.name),
                                createAt = Instant.parse(refundDB.createTime.toString()),
                                updateAt = refundDB.updateTime?.let{ Instant.parse(it.toString()) },
                            )
                        }
                    },
                    platformOrigin = PaymentPlatformOriginTypes.toEnumType(paymentDB.platformOrigin.name),
                    paymentFacilitatorReferenceId = paymentDB.paymentFacilitatorReferenceId,
                    terminalId = paymentDB.terminalId,
                )
            }
        }
    }

}
