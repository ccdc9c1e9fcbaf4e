package com.lantenix.apiclient.payment

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentFacilitatorDB
import com.lantenix.client.model.payment.PaymentFacilitatorFeeAmountTypes
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.service.graphql.GetPaymentFacilitatorsByCountriesQuery
import com.lantenix.service.graphql.GetPaymentFacilitatorsByTypeQuery
import com.lantenix.service.graphql.fragment.PaymentPaymentFacilitator
import kotlinx.datetime.Instant

// Loads payment facilitators through the GraphQL client and maps them to the app's payment model.
class PaymentClient(private val graphileApiClient: GraphileApiClient) {
    /**
     * A getter rather than a stored field, so each query reads the client currently held by
     * graphileApiClient.
     */
    private val graphileClient
        get() = graphileApiClient.graphileClient

    suspend fun getPaymentFacilitatorsByCountriesCode(countries: List<String>): List<PaymentFacilitatorDB> {
        val call =
            graphileClient.query(
                GetPaymentFacilitatorsByCountriesQuery(countries),
            )
        val res = call.lanteNixExecute()
        val data = res.lanteNixData()

        // A null connection, null node list or empty list all yield an empty list, so callers
        // never see null.
        return data.paymentFacilitators?.nodes?.takeIf { it.isNotEmpty() }?.let { nodes ->
            nodes.map { toPaymentFacilitatorDB(it.paymentPaymentFacilitator) }
        } ?: emptyList()
    }

    suspend fun getPaymentFacilitatorsByType(type: PaymentFacilitatorTypes): PaymentFacilitatorDB? {
        val call =
            graphileClient.query(
                GetPaymentFacilitatorsByTypeQuery(
                    type = com.lantenix.service.graphql.type.PaymentFacilitatorTypes.valueOf(type.name),
                ),
            )
        val res = call.lanteNixExecute()
        val data = res.lanteNixData()

        // Only the first node is returned; any further facilitators of the same type are dropped,
        // and an absent or empty node list gives null.
        return data.paymentFacilitators?.nodes?.takeIf { it.isNotEmpty() }?.get(0)?.let {
            toPaymentFacilitatorDB(it.paymentPaymentFacilitator)
        }
    }

    /**
     * Every enum is mapped by name with valueOf, so a server value missing from the app enum
     * throws instead of being skipped, failing the whole list.
     */
    private fun toPaymentFacilitatorDB(paymentFacilitator: PaymentPaymentFacilitator): PaymentFacilitatorDB {
        return PaymentFacilitatorDB(
            id = paymentFacilitator.id,
            typeFacilitator = PaymentFacilitatorTypes.valueOf(paymentFacilitator.typeFacilitator.name),
            typeFeeAmountCreditCardTransactions = paymentFacilitator.typeFeeAmountCreditCardTransactions?.let { PaymentFacilitatorFeeAmountTypes.valueOf(it.name) },
            feeAmountCreditCardTransactions = paymentFacilitator.feeAmountCreditCardTransactions,
            typeFeeAmountPerTransaction = paymentFacilitator.typeFeeAmountPerTransaction?.let { PaymentFacilitatorFeeAmountTypes.valueOf(it.name) },
            feeAmountPerTransaction = paymentFacilitator.feeAmountPerTransaction,
            typeFeeAmountCreditCardTransactionsApp = paymentFacilitator.typeFeeAmountCreditCardTransactionsApp.let {
                // This fee type is non-null in the fragment, unlike the non-app fee types, so it
                // is always converted.
                PaymentFacilitatorFeeAmountTypes.valueOf(
                    it.name,
                )
            },
            feeAmountCreditCardTransactionsApp = paymentFacilitator.feeAmountCreditCardTransactionsApp,
            typeFeeAmountPerTransactionApp = paymentFacilitator.typeFeeAmountPerTransactionApp.let {
                PaymentFacilitatorFeeAmountTypes.valueOf(
                    it.name,
                )
            },
            feeAmountPerTransactionApp = paymentFacilitator.feeAmountPerTransactionApp,
            countries = paymentFacilitator.countries,
            createTime = Instant.parse(paymentFacilitator.createTime.toString()),
            updateTime = paymentFacilitator.updateTime?.let { Instant.parse(it.toString()) },
        )
    }
}
