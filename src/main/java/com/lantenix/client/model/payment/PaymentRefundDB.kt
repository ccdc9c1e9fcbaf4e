package com.lantenix.client.model.payment

import kotlinx.datetime.Instant

/** A refund of a payment, with the payment where it was read. */
data class PaymentRefundDB(
    val id: Int,
    val typeFacilitator: PaymentFacilitatorTypes,
    val typeRefund: PaymentRefundTypes,
    val paymentFacilitatorId: String?,
    val refundFacilitatorId: String?,
    val paymentId: Int,
    val amount: Double,
    val currency: String,
    val feeAmount: Double,
    val userId: String?,
    val organizationId: Int,
    val storeId: Int,
    val platformOrigin: PaymentPlatformOriginTypes,
    val createTime: Instant,
    val updateTime: Instant?,
    val payment: PaymentDB? = null,
)
