package com.lantenix.client.model.stripe

import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

/** An outgoing callback about a Stripe event, with its delivery attempts. */
data class CallbackDelivery(
    val id: String,
    val platformOrigin: PaymentPlatformOriginTypes,
    val subscriptionId: String?,
    val invoiceId: String?,
    val accountId: String,
    val workspaceId: String?,
    val organizationId: String?,
    val userId: String?,
    val event: String,
    val operationType: String?,
    val deliveryStatus: StripeCallbackDeliveryStatusTypes,
    val payloadSnapshot: JsonElement?,
    val callbackUrl: String,
    val callbackRegion: String?,
    val attemptCount: Int,
    val lastAttemptAt: Instant?,
    val lastResponseStatusCode: Int?,
    val lastResponseBody: String?,
    val lastErrorMessage: String?,
    val createTime: Instant?,
    val updateTime: Instant?,
)
