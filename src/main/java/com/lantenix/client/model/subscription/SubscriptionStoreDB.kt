package com.lantenix.client.model.subscription

import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentMethodDB
import kotlinx.datetime.Instant

/** A store or organization linked to a subscription and the card that pays it. */
data class SubscriptionStoreDB(
    val id: Int?,
    val subscriptionId: Int,
    val subscriptionFacilitatorId: String?,
    val paymentCreditCardId: Int?,
    val facilitator: PaymentFacilitatorTypes,
    val organizationId: String?,
    val storeId: String?,
    val userId: String?,
    val createTime: Instant?,
    val updateTime: Instant?,
    val subscription: SubscriptionDB?,
    val paymentCreditCard: PaymentMethodDB? = null,
)
