package com.lantenix.client.model.payment

import kotlinx.datetime.Instant

/** An online checkout session, with the payment it ended in (through its Stripe relation). */
data class PaymentCheckoutSessionDB(
    val id: Int,
    val typeFacilitator: PaymentFacilitatorTypes,
    val checkoutFacilitatorId: String,
    val amount: Double,
    val currency: String,
    val paymentCheckoutSessionStatus: PaymentCheckoutSessionStatus,
    val userId: String?,
    val organizationId: Int,
    val storeId: Int,
    val createTime: Instant,
    val updateTime: Instant?,
    val paymentId: Int?,
    val platformOriginType: PaymentPlatformOriginTypes,
)
