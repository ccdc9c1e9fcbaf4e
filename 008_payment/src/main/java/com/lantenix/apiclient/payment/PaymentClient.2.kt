package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes
import com.lantenix.client.model.payment.PaymentFacilitatorStoreDB
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.service.graphql.GetActivePaymentFacilitatorStoresByAccountIdQuery
import com.lantenix.service.graphql.GetActivePaymentFacilitatorStoresByStoreIdAndFacilitatorTypeQuery
import com.lantenix.service.graphql.type.PaymentFacilitatorTypes as GraphQLPaymentFacilitatorTypes
import kotlinx.datetime.Instant

/**
 * Both queries map the same fragment fields one to one into PaymentFacilitatorStoreDB, so a field
 * added to the fragment has to be mapped in both methods.
 */
class PaymentClient {

    // Returns the first active store for the given store and facilitator type, or null when there is none.
    suspend fun getActivePaymentFacilitatorStoreByStoreIdAndPaymentFacilitatorType(
        type: PaymentFacilitatorTypes,
        storeId: Int
    ): PaymentFacilitatorStoreDB? {
        val res = getGraphileClient()
            .query(
                GetActivePaymentFacilitatorStoresByStoreIdAndFacilitatorTypeQuery(
                    storeId, GraphQLPaymentFacilitatorTypes.valueOf(type.name)
                )
            )
            .lanteNixExecute()

        // A null paymentFacilitatorStores and an empty node list both lead to a null result rather
        // than an error.
        val paymentFacilitatorStoresQuery = res.lanteNixData().paymentFacilitatorStores

        var paymentFacilitatorStore: PaymentFacilitatorStoreDB? = null
        paymentFacilitatorStoresQuery?.let { nodesInfo ->
            if (nodesInfo.nodes.isNotEmpty()) {
                // Only the first node is used when several stores match; no ordering is requested
                // here, so which one wins depends on the server's result order.
                nodesInfo.nodes.first().paymentFacilitatorStoreFragment.let {
                    paymentFacilitatorStore = PaymentFacilitatorStoreDB(
                        id = it.id,
                        active = it.active,
                        typeFacilitator = PaymentFacilitatorTypes.valueOf(it.typeFacilitator.name),
                        typeFeeAmountCreditCardTransactionsApp = it.typeFeeAmountCreditCardTransactionsApp?.let { type ->
                            PaymentFacilitatorFeeAmountTypes.valueOf(type.name)
                        },
                        feeAmountCreditCardTransactionsApp = it.feeAmountCreditCardTransactionsApp,
                        typeFeeAmountPerTransactionApp = it.typeFeeAmountPerTransactionApp?.let { type ->
                            PaymentFacilitatorFeeAmountTypes.valueOf(type.name)
                        },
                        feeAmountPerTransactionApp = it.feeAmountPerTransactionApp,
                        organizationId = it.organizationId,
                        storeId = it.storeId,
                        userId = it.userId,
                        accountFacilitatorId = it.accountFacilitatorId,
                        enabled = it.enabled,
                        readyForPayments = it.readyForPayments,
                        createTime = Instant.parse("${it.createTime}"),
                        updateTime = it.updateTime?.let { time -> Instant.parse("$time") }
                    )
                }
            }
        }

        return paymentFacilitatorStore
    }

    // Returns all active stores for the given account facilitator id, or an empty list when there are none.
    suspend fun getActivePaymentFacilitatorStoresByAccountFacilitatorId(
        accountFacilitatorId: String
    ): List<PaymentFacilitatorStoreDB> {
        val res = getGraphileClient()
            .query(
                GetActivePaymentFacilitatorStoresByAccountIdQuery(
                    accountFacilitatorId
                )
            ).lanteNixExecute()

        // A null connection, null nodes and an empty node list all fall through to the empty list,
        // so callers never get null.
        res.lanteNixData().paymentFacilitatorStores?.nodes?.let { nodesInfo ->
            if (nodesInfo.isNotEmpty()) {
                // This non-local return leaves the function straight from inside let, so the
                // emptyList fallback is never reached when nodes exist.
                return nodesInfo.map {
                    val item = it.paymentFacilitatorStoreFragment

                    PaymentFacilitatorStoreDB(
                        id = item.id,
                        active = item.active,
                        typeFacilitator = PaymentFacilitatorTypes.valueOf(item.typeFacilitator.name),
                        typeFeeAmountCreditCardTransactionsApp = item.typeFeeAmountCreditCardTransactionsApp?.let { type ->
                            PaymentFacilitatorFeeAmountTypes.valueOf(type.name)
                        },
                        feeAmountCreditCardTransactionsApp = item.feeAmountCreditCardTransactionsApp,
                        typeFeeAmountPerTransactionApp = item.typeFeeAmountPerTransactionApp?.let { type ->
                            PaymentFacilitatorFeeAmountTypes.valueOf(type.name)
                        },
                        feeAmountPerTransactionApp = item.feeAmountPerTransactionApp,
                        organizationId = item.organizationId,
                        storeId = item.storeId,
                        userId = item.userId,
                        accountFacilitatorId = item.accountFacilitatorId,
                        enabled = item.enabled,
                        readyForPayments = item.readyForPayments,
                        createTime = Instant.parse("${item.createTime}"),
                        updateTime = item.updateTime?.let { time -> Instant.parse("$time") }
                    )
                }
            }
        }

        return emptyList()
    }
}
