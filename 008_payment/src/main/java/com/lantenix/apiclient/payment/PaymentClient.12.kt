package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorStoreDB
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.service.graphql.GetPaymentFacilitatorStoreByIdQuery
import com.lantenix.service.graphql.UpdatePaymentFacilitatorStoreMutation
import com.lantenix.service.graphql.type.PaymentFacilitatorStorePatch
import com.lantenix.service.graphql.type.UpdatePaymentFacilitatorStoreInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant

class PaymentClient {
    /**
     * Only id is required; every other parameter defaults to null, so a call with just id sends an
     * empty patch.
     */
    suspend fun updatePaymentFacilitatorStoreById(
        id: Int,
        typeFeeAmountCreditCardTransactionApp: com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes? = null,
        feeAmountCreditCardTransactionApp: Double? = null,
        typeFeeAmountPerTransactionApp: com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes? = null,
        feeAmountPerTransactionApp: Double? = null,
        accountFacilitatorId: String? = null,
        enabled: Boolean? = null,
        readyForPayments: Boolean? = null,
        active: Boolean? = null
    ): PaymentFacilitatorStoreDB? {
        val client = getGraphileClient()

        // Optional.presentIfNotNull turns every null argument into Absent, so the field is left
        // out of the patch and keeps its stored value. It follows that no field can be cleared to
        // null through this method; passing null always means "leave unchanged".
        val paymentFacilitatorStorePatch: PaymentFacilitatorStorePatch = PaymentFacilitatorStorePatch(
            active = Optional.presentIfNotNull(active),
            typeFeeAmountCreditCardTransactionsApp = Optional.presentIfNotNull(typeFeeAmountCreditCardTransactionApp?.name?.let { name ->
                com.lantenix.service.graphql.type.PaymentFacilitatorFeeAmountTypes.safeValueOf(
                    name
                )
            }),
            feeAmountCreditCardTransactionsApp = Optional.presentIfNotNull(
                feeAmountCreditCardTransactionApp
            ),
            typeFeeAmountPerTransactionApp = Optional.presentIfNotNull(
                typeFeeAmountPerTransactionApp?.name?.let { name ->
                    com.lantenix.service.graphql.type.PaymentFacilitatorFeeAmountTypes.safeValueOf(
                        name
                    )
                }
            ),
            feeAmountPerTransactionApp = Optional.presentIfNotNull(
                feeAmountPerTransactionApp
            ),
            accountFacilitatorId = Optional.presentIfNotNull(
                accountFacilitatorId
            ),
            enabled = Optional.presentIfNotNull(
                enabled
            ),
            readyForPayments = Optional.presentIfNotNull(
                readyForPayments
            ),
        )
        val updateForm = UpdatePaymentFacilitatorStoreInput(
            patch = paymentFacilitatorStorePatch,
            id = id
        )

        val updatePaymentFacilitatorStore = client.mutation(UpdatePaymentFacilitatorStoreMutation(updateForm)).lanteNixExecute().lanteNixData().updatePaymentFacilitatorStore
        // The mutation payload, its store and the fragment may each be null; a null at any level
        // makes this return null rather than throw, so callers cannot tell "no row updated" from
        // an empty payload.
        return  updatePaymentFacilitatorStore?.paymentFacilitatorStore?.paymentFacilitatorStoreFragment?.let { paymentFacilitatorStoreUpdated ->
            PaymentFacilitatorStoreDB(
                id = paymentFacilitatorStoreUpdated.id,
                active = paymentFacilitatorStoreUpdated.active,
                type = PaymentFacilitatorTypes.toEnumType(paymentFacilitatorStoreUpdated.typeFacilitator.name),
                typeFeeAmountCreditCardTransactionApp = paymentFacilitatorStoreUpdated.typeFeeAmountCreditCardTransactionsApp?.let { type ->
                    com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes.toEnumType(
                        type.name
                    )
                },
                feeAmountCreditCardTransactionApp = paymentFacilitatorStoreUpdated.feeAmountCreditCardTransactionsApp,
                typeFeeAmountPerTransactionApp = paymentFacilitatorStoreUpdated.typeFeeAmountPerTransactionApp?.let { type ->
                    com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes.toEnumType(
                        type.name
                    )
                },
                feeAmountPerTransactionApp = paymentFacilitatorStoreUpdated.feeAmountPerTransactionApp,
                accountFacilitatorId = paymentFacilitatorStoreUpdated.accountFacilitatorId,
                enabled = paymentFacilitatorStoreUpdated.enabled,
                readyForPayments = paymentFacilitatorStoreUpdated.readyForPayments,
                organizationId = paymentFacilitatorStoreUpdated.organizationId,
                storeId = paymentFacilitatorStoreUpdated.storeId,
                userId = paymentFacilitatorStoreUpdated.userId,
                createTime = Instant.parse(paymentFacilitatorStoreUpdated.createTime.toString()),
                updateTime = paymentFacilitatorStoreUpdated.updateTime?.let { updateTime ->
                    Instant.parse(
                        updateTime.toString()
                    )
                },
            )
        }
    }

    /**
     * The parameter is named storeId but is passed as the query's only argument, so its meaning
     * depends on how that query is defined. A missing row or fragment yields null.
     */
    suspend fun getPaymentFacilitatorStoreById(storeId: Int): PaymentFacilitatorStoreDB? {
        val client = getGraphileClient()

        val queryResponse = client.query(GetPaymentFacilitatorStoreByIdQuery(storeId)).lanteNixExecute().lanteNixData()
        // This mapping duplicates the one in updatePaymentFacilitatorStoreById, so a field added
        // to PaymentFacilitatorStoreDB must be mapped in both places.
        return  queryResponse.paymentFacilitatorStore?.paymentFacilitatorStoreFragment?.let {
            PaymentFacilitatorStoreDB(
                id = it.id,
                active = it.active,
                type = PaymentFacilitatorTypes.toEnumType(it.typeFacilitator.name),
                typeFeeAmountCreditCardTransactionApp = it.typeFeeAmountCreditCardTransactionsApp?.let { type ->
                    com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes.toEnumType(
                        type.name
                    )
                },
                feeAmountCreditCardTransactionApp = it.feeAmountCreditCardTransactionsApp,
                typeFeeAmountPerTransactionApp = it.typeFeeAmountPerTransactionApp?.let { type ->
                    com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes.toEnumType(
                        type.name
                    )
                },
                feeAmountPerTransactionApp = it.feeAmountPerTransactionApp,
                accountFacilitatorId = it.accountFacilitatorId,
                enabled = it.enabled,
                readyForPayments = it.readyForPayments,
                organizationId = it.organizationId,
                storeId = it.storeId,
                userId = it.userId,
                createTime = Instant.parse(it.createTime.toString()),
                updateTime = it.updateTime?.let { updateTime ->
                    Instant.parse(
                        updateTime.toString()
                    )
                },
            )

        }

    }
}
