package com.lantenix.client.model.stripe

import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

/** A scheduled change or cancellation of a Stripe subscription. Amounts are in the smallest currency unit. */
data class SubscriptionOperation(
    val id: String,
    val subscriptionId: String,
    val invoiceId: String?,
    val accountId: String,
    val userId: String?,
    val referenceId: String?,
    val operationType: StripeSubscriptionOperationTypes,
    val status: StripeSubscriptionOperationStatusTypes,
    val metadata: JsonElement?,
    val currentRecurringAmount: Long?,
    val nextRecurringAmount: Long?,
    val scheduledEffectiveAt: Instant?,
    val canceledAt: Instant?,
    val createTime: Instant?,
    val updateTime: Instant?,
)
