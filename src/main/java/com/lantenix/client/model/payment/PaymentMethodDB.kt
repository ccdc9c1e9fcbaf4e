package com.lantenix.client.model.payment

import kotlinx.datetime.Instant

/** A stored card. */
data class PaymentMethodDB(
    val id: Int,
    val typeFacilitator: PaymentFacilitatorTypes,
    val paymentMethodFacilitatorId: String,
    val cardBrand: PaymentPaymentMethodBrandTypes,
    val lastFour: String?,
    val expirationMonth: Int?,
    val expirationYear: Int?,
    val organizationId: String?,
    val storeId: String?,
    val userId: String?,
    val createTime: Instant,
    val updateTime: Instant?,
)
