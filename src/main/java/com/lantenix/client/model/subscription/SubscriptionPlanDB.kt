package com.lantenix.client.model.subscription

import kotlinx.datetime.Instant

/** A plan of the subscription catalogue. */
data class SubscriptionPlanDB(
    val id: Int,
    val active: Boolean,
    val currency: String,
    val price: Double,
    val name: String,
    val description: String?,
    val planFacilitatorId: String?,
    val provider: SubscriptionProviderType,
    val product: SubscriptionProductType,
    val type: SubscriptionPlanType,
    val trial: Boolean,
    val trialCurrency: String?,
    val trialPrice: Double?,
    val trialCycles: Int?,
    val trialType: SubscriptionPlanType?,
    val createTime: Instant,
    val updateTime: Instant?,
)
