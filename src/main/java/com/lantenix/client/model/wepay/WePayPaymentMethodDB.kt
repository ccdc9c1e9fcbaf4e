package com.lantenix.client.model.wepay

/** A WePay payment method (card) kept for an account. */
data class WePayPaymentMethodDB(
    val id: String,
    val accountId: String?,
    val legalEntityId: String?,
    val storeId: String?,
    val organizationId: String?,
    val userId: String?,
)
