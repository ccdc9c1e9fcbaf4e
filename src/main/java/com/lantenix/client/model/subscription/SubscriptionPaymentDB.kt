package com.lantenix.client.model.subscription

import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentMethodDB
import kotlinx.datetime.Instant

/** One billing attempt of a subscription. */
data class SubscriptionPaymentDB(
    val id: Int?,
    val subscriptionId: Int,
    val facilitator: PaymentFacilitatorTypes,
    val subscriptionFacilitatorId: String?,
    val paymentFacilitatorId: String?,
    val paymentCreditCardId: Int? = null,
    val status: SubscriptionPaymentStatusPoolType,
    val attempt: Int,
    val organizationId: String?,
    val storeId: String?,
    val createTime: Instant?,
    val updateTime: Instant?,
    val paymentMethod: PaymentMethodDB? = null,
    val subscription: SubscriptionDB? = null,
)
