package com.lantenix.client.model.payment

import kotlinx.datetime.Instant

/** A store's account at a payment facilitator, with the app fees that apply to it. */
data class PaymentFacilitatorStoreDB(
    val id: Int,
    val active: Boolean,
    val typeFacilitator: PaymentFacilitatorTypes,
    val typeFeeAmountCreditCardTransactionsApp: PaymentFacilitatorFeeAmountTypes?,
    val feeAmountCreditCardTransactionsApp: Double?,
    val typeFeeAmountPerTransactionApp: PaymentFacilitatorFeeAmountTypes?,
    val feeAmountPerTransactionApp: Double?,
    val organizationId: Int,
    val storeId: Int,
    val userId: String,
    val accountFacilitatorId: String,
    val enabled: Boolean,
    val readyForPayments: Boolean,
    val createTime: Instant,
    val updateTime: Instant?,
)
