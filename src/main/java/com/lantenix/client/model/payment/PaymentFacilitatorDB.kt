package com.lantenix.client.model.payment

import kotlinx.datetime.Instant

/** A payment facilitator with its fees (the app fees apply on top of the facilitator's own). */
data class PaymentFacilitatorDB(
    val id: Int,
    val typeFacilitator: PaymentFacilitatorTypes,
    val typeFeeAmountCreditCardTransactions: PaymentFacilitatorFeeAmountTypes?,
    val feeAmountCreditCardTransactions: Double?,
    val typeFeeAmountPerTransaction: PaymentFacilitatorFeeAmountTypes?,
    val feeAmountPerTransaction: Double?,
    val typeFeeAmountCreditCardTransactionsApp: PaymentFacilitatorFeeAmountTypes,
    val feeAmountCreditCardTransactionsApp: Double?,
    val typeFeeAmountPerTransactionApp: PaymentFacilitatorFeeAmountTypes,
    val feeAmountPerTransactionApp: Double?,
    val countries: List<String?>?,
    val createTime: Instant,
    val updateTime: Instant?,
)
