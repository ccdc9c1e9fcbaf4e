package com.lantenix.client.model.wepay

/** A refund of a WePay payment. */
data class WePayRefundDB(
    val id: String,
    val paymentMethodId: String?,
    val accountId: String?,
    val legalEntityId: String?,
    val paymentStoreId: String?,
    val storeId: String?,
    val organizationId: String?,
    val userId: String?,
    val paymentId: String,
    val referenceId: String?,
)
