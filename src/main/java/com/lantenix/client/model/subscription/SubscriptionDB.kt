package com.lantenix.client.model.subscription

import kotlinx.datetime.Instant

/** A subscription to a plan; id and createTime are null until it is stored. */
data class SubscriptionDB(
    val id: Int?,
    val planId: Int,
    val plan: SubscriptionPlanDB? = null,
    val payments: List<SubscriptionPaymentDB>? = null,
    val subscriptionFacilitatorId: String?,
    val provider: SubscriptionProviderType,
    val startTime: Instant?,
    val nextBillingTime: Instant?,
    val cancelTime: Instant?,
    val planOverride: Int?,
    val status: SubscriptionStatus,
    val organizationId: String?,
    val storeId: String?,
    val userId: String?,
    val createTime: Instant?,
    val updateTime: Instant?,
)
