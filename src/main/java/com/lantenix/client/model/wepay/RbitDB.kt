package com.lantenix.client.model.wepay

/** A WePay rbit: a piece of risk information about a resource. */
data class RbitDB(
    val id: String,
    val type: RbitType,
    val sourceType: RbitSourceType,
    val resourceId: String,
    val resourceType: ResourceType,
    val accountId: String?,
    val legalEntityId: String?,
    val storeId: String?,
    val organizationId: String?,
    val userId: String?,
)
