package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes
import com.lantenix.client.model.payment.PaymentFacilitatorStoreDB
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.PaymentRefundDB
import com.lantenix.client.model.payment.PaymentRefundTypes
import com.lantenix.service.graphql.CreatePaymentRefundMutation
import com.lantenix.service.graphql.CreateRefundsStripeRelationMutation
import com.lantenix.service.graphql.GetActivePaymentFacilitatorStoreByStoreIdQuery

import kotlinx.datetime.Instant

class PaymentClient {

    /**
     * Returns the stores matching storeId, one entry per node. Any "active" filtering comes from
     * the query itself; nothing here filters again.
     */
    suspend fun getActivePaymentFacilitatorStoresByStoreId(
        storeId: Int,
    ): List<PaymentFacilitatorStoreDB> {
        // A null connection or null nodes yields an empty list rather than an error, so callers
        // cannot tell "no stores" apart from a missing result.
        getGraphileClient()
            .query(GetActivePaymentFacilitatorStoreByStoreIdQuery(storeId))
            .lanteNixExecute()
            .lanteNixData()
            .paymentFacilitatorStores
            ?.nodes
            ?.let {
                return it.map { node ->
                    with(node.paymentFacilitatorStoreFragment) {
                        // Fields are copied one to one except the enums and timestamps. createTime
                        // is required here, while updateTime stays null when absent.
                        PaymentFacilitatorStoreDB(
                            id = id,
                            active = active,
                            typeFacilitator = PaymentFacilitatorTypes.toEnumType(
                                type = typeFacilitator.name
                            ),
                            typeFeeAmountCreditCardTransactionsApp = typeFeeAmountCreditCardTransactionsApp?.let {
                                // The nullable fee type is mapped only when present. Its constant
                                // name must exist in PaymentFacilitatorFeeAmountTypes.
                                PaymentFacilitatorFeeAmountTypes.toEnumType(
                                    type = it.name
                                )
                            },
                            feeAmountCreditCardTransactionsApp = feeAmountCreditCardTransactionsApp,
                            typeFeeAmountPerTransactionApp = typeFeeAmountPerTransactionApp?.let {
                                // Same name-based mapping as the credit card fee type. A null type
                                // stays null, and the amount next to it is passed through
                                // unchanged.
                                PaymentFacilitatorFeeAmountTypes.toEnumType(
                                    type = it.name
                                )
                            },
                            feeAmountPerTransactionApp = feeAmountPerTransactionApp,
                            accountFacilitatorId = accountFacilitatorId,
                            enabled = enabled,
                            readyForPayments = readyForPayments,
                            organizationId = organizationId,
                            storeId = this.storeId,
                            userId = userId,
                            createTime = Instant.parse(createTime.toString()),
                            updateTime = updateTime?.let { Instant.parse(it.toString()) }
                        )
                    }
                }
            } ?: return listOf()
    }

    /**
     * Creates a refund record and, for STRIPE only, a second linking record. Returns null when the
     * response carries no refund fragment. Enum arguments are converted by constant name, so the
     * client and GraphQL enums must keep matching names.
     */
    suspend fun createFacilitatorRefund(
        typeFacilitator: PaymentFacilitatorTypes,
        typeRefund: PaymentRefundTypes,
        paymentFacilitatorId: String? = null,
        refundFacilitatorId: String? = null,
        paymentId: Int,
        amount: Double,
        currency: String,
        feeAmount: Double,
        platformOrigin: PaymentPlatformOriginTypes,
        organizationId: Int,
        storeId: Int,
        userId: String? = null
    ): PaymentRefundDB? {
        // For STRIPE, both refundFacilitatorId and paymentFacilitatorId must be non-null. The `!!`
        // on each throws a NullPointerException only after the refund row has already been
        // created, so the refund can exist without its Stripe relation. The relation's refundId
        // receives the paymentId argument.
        getGraphileClient()
            .mutation(
                CreatePaymentRefundMutation(
                    typeFacilitator = com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(
                        typeFacilitator.name
                    ),
                    typeRefund = com.lantenix.service.graphql.type.PaymentRefundTypes.safeValueOf(
                        typeRefund.name
                    ),
                    paymentFacilitatorId = paymentFacilitatorId,
                    refundFacilitatorId = refundFacilitatorId,
                    paymentId = paymentId,
                    amount = amount,
                    currency = currency,
                    feeAmount = feeAmount,
                    platformOrigin = com.lantenix.service.graphql.type.PaymentPlatformOriginTypes.safeValueOf(
                        platformOrigin.name
                    ),
                    userId = userId,
                    organizationId = organizationId,
                    storeId = storeId
                )
            ).lanteNixExecute()
            .lanteNixData()
            .createPaymentFacilitatorRefund
            ?.paymentFacilitatorRefund
            ?.paymentFacilitatorRefundFragment
            ?.let { paymentRefundCreated ->
                if (typeFacilitator == PaymentFacilitatorTypes.STRIPE) {
                    //Create StripeRelation
                    getGraphileClient()
                        .mutation(
                            CreateRefundsStripeRelationMutation(
                                paymentRefundId = paymentRefundCreated.id,
                                refundId = paymentId,
                                refundStripeId = refundFacilitatorId!!,
                                paymentStripeId = paymentFacilitatorId!!,
                                userId = userId,
                                organizationId = organizationId,
                                storeId = storeId
                            )
                        ).lanteNixExecute()
                }
                // For a STRIPE refund, the relation mutation above has already run before this
                // value is built. Its result is never read, so the returned record only reflects
                // the refund row.
                return PaymentRefundDB(
                    id = paymentRefundCreated.id,
                    typeFacilitator = PaymentFacilitatorTypes.toEnumType(
                        type = paymentRefundCreated.typeFacilitator.name
                    ),
                    typeRefund = PaymentRefundTypes.toEnumType(
                        type = paymentRefundCreated.typeRefund.name
                    ),
                    paymentFacilitatorId = paymentRefundCreated.paymentFacilitatorId,
                    refundFacilitatorId = paymentRefundCreated.refundFacilitatorId,
                    paymentId = paymentRefundCreated.paymentId,
                    amount = paymentRefundCreated.amount,
                    feeAmount = paymentRefundCreated.feeAmount,
                    organizationId = paymentRefundCreated.organizationId,
                    storeId = paymentRefundCreated.storeId,
                    userId = paymentRefundCreated.userId,
                    createTime = Instant.parse(paymentRefundCreated.createTime.toString()),
                    updateTime = paymentRefundCreated.updateTime?.let {
                        // Parsing the scalar's string form requires the server to send ISO-8601
                        // text, for example 2000-01-01T00:00:00Z. Any other format throws at parse
                        // time.
                        Instant.parse(it.toString())
                    },
                    currency = paymentRefundCreated.currency,
                    platformOrigin = PaymentPlatformOriginTypes.toEnumType(
                        type = paymentRefundCreated.platformOrigin.name
                    )
                )
            } ?: return null
    }
}
