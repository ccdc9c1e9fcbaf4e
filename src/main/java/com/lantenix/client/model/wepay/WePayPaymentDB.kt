package com.lantenix.client.model.wepay

/** A WePay payment with its refunds and the account it was paid to. */
data class WePayPaymentDB(
    val id: String,
    val referenceId: String?,
    val paymentStoreId: String?,
    val storeId: String?,
    val organizationId: String?,
    val userId: String?,
    val accountId: String?,
    val legalEntityId: String?,
    val paymentMethodId: String?,
    val refunds: List<WePayRefundDB> = emptyList(),
    val account: AccountDB? = null,
)
