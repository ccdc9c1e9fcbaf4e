package com.lantenix.client.model.payment

import com.lantenix.client.model.stripe.Refund
import kotlinx.datetime.Instant

/** A payment taken by a store, with its refunds where they were read. */
data class PaymentDB(
    val id: Int,
    val transactionId: String,
    val typeFacilitator: PaymentFacilitatorTypes,
    val typePayment: PaymentTypes,
    val paymentFacilitatorId: String?,
    val paymentMethodId: Int?,
    val amount: Double,
    val currency: String,
    val feeAmount: Double,
    val feeAmountFacilitator: Double,
    val refunded: Boolean,
    val cashDrawerId: Int?,
    val userId: String?,
    val organizationId: Int,
    val storeId: Int,
    val createTime: Instant,
    val updateTime: Instant?,
    val note: String?,
    val platformOrigin: PaymentPlatformOriginTypes,
    val paymentRefunds: List<PaymentRefundDB>? = null,
    val paymentFacilitatorReferenceId: String?,
    val terminalId: Int?,
    val stripeRefunds: List<Refund>? = null,
    val cashTendered: Double? = null,
)
