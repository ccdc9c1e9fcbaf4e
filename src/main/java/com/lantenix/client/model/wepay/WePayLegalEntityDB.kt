package com.lantenix.client.model.wepay

/** A WePay legal entity; [accounts] is filled only where the query reads them. */
data class WePayLegalEntityDB(
    val id: String,
    val email: String,
    val country: String,
    val organizationId: String?,
    val userId: String?,
    val accounts: List<AccountDB>? = null,
)
