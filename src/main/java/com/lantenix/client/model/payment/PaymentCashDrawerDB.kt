package com.lantenix.client.model.payment

import kotlinx.datetime.Instant

/** A store's cash drawer. */
data class PaymentCashDrawerDB(
    val id: Int,
    val name: String?,
    val description: String?,
    val organizationId: Int,
    val storeId: Int,
    val createTime: Instant,
    val updateTime: Instant?,
    val active: Boolean,
    val enabled: Boolean,
)
