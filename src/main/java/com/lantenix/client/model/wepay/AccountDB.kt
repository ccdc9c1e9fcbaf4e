package com.lantenix.client.model.wepay

import kotlinx.datetime.Instant

/** A WePay merchant account of a legal entity, tied to a store. */
data class AccountDB(
    val id: String,
    val name: String,
    val description: String?,
    val legalEntityId: String,
    val active: Boolean = true,
    val organizationId: String?,
    val storeId: String?,
    val userId: String?,
    val createdAt: Instant? = null,
    val updatedAt: Instant? = null,
    val legalEntity: WePayLegalEntityDB? = null,
)
