package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentDB
import com.lantenix.client.model.payment.PaymentFacilitatorStoreDB
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.PaymentRefundDB
import com.lantenix.client.model.payment.PaymentRefundTypes
import com.lantenix.client.model.payment.PaymentTypes
import com.lantenix.service.graphql.CreatePaymentFacilitatorStoreMutation
import com.lantenix.service.graphql.GetPaymentPaymentsByStoreIdQuery
import com.lantenix.service.graphql.type.PaymentFacilitatorFeeAmountTypes
import kotlinx.datetime.Instant

/**
 * This converts between GraphQL-generated types and the client model types. Every enum crosses
 * over by its constant name, so both enum sets must keep identical names.
 */
class PaymentClient {
    suspend fun getPaymentsByStoreId(storeId: Int): List<PaymentDB> {
        val query = GetPaymentPaymentsByStoreIdQuery(
            storeId = storeId
        )
        val result = getGraphileClient().query(query).lanteNixExecute()
        // A missing connection and an empty node list both yield an empty list, so callers never
        // need to tell "no payments" apart from "no data".
        return result.lanteNixData().paymentPayments?.nodes?.let {
            if (it.isNotEmpty())
                it.map {
                    val paymentPayment = it.paymentPaymentFragment

                    // Refunds are mapped per payment from its own nested connection. The result
                    // keeps the server's order and does no filtering by refund type.
                    val paymentRefunds = paymentPayment.paymentFacilitatorRefundsByPaymentId.nodes.map {
                        val refundFacilitatorFragment = it.paymentFacilitatorRefundFragment
                        PaymentRefundDB(
                            id = refundFacilitatorFragment.id,
                            typeFacilitator = PaymentFacilitatorTypes.toEnumType(
                                refundFacilitatorFragment.typeFacilitator.name
                            ),
                            typeRefund = PaymentRefundTypes.toEnumType(
                                refundFacilitatorFragment.typeRefund.name
                            ),
                            paymentFacilitatorId = refundFacilitatorFragment.paymentFacilitatorId,
                            refundFacilitatorId = refundFacilitatorFragment.refundFacilitatorId,
                            paymentId = refundFacilitatorFragment.paymentId,
                            amount = refundFacilitatorFragment.amount,
                            currency = refundFacilitatorFragment.currency,
                            feeAmount = refundFacilitatorFragment.feeAmount,
                            userId = refundFacilitatorFragment.userId,
                            organizationId = refundFacilitatorFragment.organizationId,
                            storeId = refundFacilitatorFragment.storeId,
                            platformOrigin = PaymentPlatformOriginTypes.toEnumType(
                                refundFacilitatorFragment.platformOrigin.name
                            ),
                            createTime = Instant.parse(refundFacilitatorFragment.createTime.toString()),
                            updateTime = refundFacilitatorFragment.updateTime?.let {
                                // The server timestamp is round-tripped through its string form.
                                // Instant.parse accepts only ISO-8601 text, and a throw here
                                // aborts the whole getPaymentsByStoreId call, not just this
                                // refund.
                                Instant.parse(it.toString())
                            }
                        )
                    }

                    // A null transactionId becomes an empty string, so callers cannot tell a
                    // missing transaction id from a blank one.
                    PaymentDB(
                        id = paymentPayment.id,
                        transactionId = paymentPayment.transactionId ?: "",
                        typeFacilitator = PaymentFacilitatorTypes.toEnumType(
                            paymentPayment.typeFacilitator.name
                        ),
                        // The payment type is derived from the facilitator type name
                        typePayment = PaymentTypes.toEnumType(
                            paymentPayment.typeFacilitator.name
                        ),
                        paymentFacilitatorId = paymentPayment.paymentFacilitatorId,
                        paymentMethodId = paymentPayment.paymentMethodId,
                        amount = paymentPayment.amount,
                        currency = paymentPayment.currency,
                        feeAmount = paymentPayment.feeAmount,
                        feeAmountFacilitator = paymentPayment.feeAmountFacilitator,
                        refunded = paymentPayment.refunded,
                        cashDrawerId = paymentPayment.cashDrawerId,
                        organizationId = paymentPayment.organizationId,
                        storeId = paymentPayment.storeId,
                        userId = paymentPayment.userId,
                        createTime = Instant.parse(paymentPayment.createTime.toString()),
                        updateTime = paymentPayment.updateTime?.let {
                            // This has the same ISO-8601 requirement as createTime. A null
                            // updateTime stays null instead of defaulting to createTime.
                            Instant.parse(it.toString())
                        },
                        note = paymentPayment.note,
                        platformOrigin = PaymentPlatformOriginTypes.toEnumType(
                            paymentPayment.platformOrigin.name
                        ),
                        refunds = paymentRefunds,
                        paymentFacilitatorReferenceId = paymentPayment.paymentFacilitatorReferenceId,
                        terminalId = paymentPayment.terminalId
                    )
                }
            else
                emptyList()
        } ?: emptyList()
    }

    /**
     * The two fee pairs are optional and default to null, while account, flags, organization,
     * store and user are required. This method does no range or consistency checks on the fee
     * amounts.
     */
    suspend fun createPaymentFacilitatorStore(
        typeFacilitator: PaymentFacilitatorTypes,
        typeFeeAmountCreditCardTransactionApp: com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes? = null,
        feeAmountCreditCardTransactionApp: Double? = null,
        typeFeeAmountPerTransactionApp: com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes? = null,
        feeAmountPerTransactionApp: Double? = null,
        accountFacilitatorId: String,
        enabled: Boolean,
        readyForPayments: Boolean,
        organizationId: Int,
        storeId: Int,
        userId: String
    ): PaymentFacilitatorStoreDB? {
        // The client enums and the GraphQL enums share names but are distinct types. Each value is
        // passed across with safeValueOf on its name, so renaming a constant on either side
        // changes what is sent.
        val query = CreatePaymentFacilitatorStoreMutation(
            typeFacilitator = com.lantenix.service.graphql.type.PaymentFacilitatorTypes.safeValueOf(
                typeFacilitator.name
            ),
            typeFeeAmountCreditCardTransactionApp = typeFeeAmountCreditCardTransactionApp?.let {
                // A null fee type stays null, which leaves that field out of the mutation. The fee
                // type and its amount are optional independently of each other.
                PaymentFacilitatorFeeAmountTypes.safeValueOf(it.name)
            },
            feeAmountCreditCardTransactionApp = feeAmountCreditCardTransactionApp,
            typeFeeAmountPerTransactionApp = typeFeeAmountPerTransactionApp?.let {
                PaymentFacilitatorFeeAmountTypes.safeValueOf(it.name)
            },
            feeAmountPerTransactionApp = feeAmountPerTransactionApp,
            accountFacilitatorId = accountFacilitatorId,
            enabled = enabled,
            readyForPayments = readyForPayments,
            organizationId = organizationId,
            storeId = storeId,
            userId = userId
        )

        // The method returns null if the mutation payload, the store or its fragment is absent.
        // Callers must treat null as "not created or not returned", not as an error.
        return getGraphileClient().mutation(query).lanteNixExecute().lanteNixData().createPaymentFacilitatorStore?.paymentFacilitatorStore?.paymentFacilitatorStoreFragment?.let {
            PaymentFacilitatorStoreDB(
                id = it.id,
                active = it.active,
                typeFacilitator = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                typeFeeAmountCreditCardTransactionApp = it.typeFeeAmountCreditCardTransactionsApp?.let{
                    // The fragment's fields are named with "Transactions" while the model and the
                    // mutation inputs use "Transaction". Both spellings must be kept in step when
                    // regenerating the schema.
                    com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes.toEnumType(it.name)
                },
                feeAmountCreditCardTransactionApp = it.feeAmountCreditCardTransactionsApp,
                typeFeeAmountPerTransactionApp = it.typeFeeAmountPerTransactionApp?.let{
                    com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes.toEnumType(it.name)
                },
                feeAmountPerTransactionApp = it.feeAmountPerTransactionApp,
                organizationId = it.organizationId,
                storeId = it.storeId,
                userId = it.userId,
                accountFacilitatorId = it.accountFacilitatorId,
                enabled = it.enabled,
                readyForPayments = it.readyForPayments,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let {
                    // A null updateTime passes through as null. A non-null value must be ISO-8601
                    // text, or Instant.parse throws after the store has already been created on
                    // the server.
                    Instant.parse(it.toString())
                }
            )
        }
    }
}
