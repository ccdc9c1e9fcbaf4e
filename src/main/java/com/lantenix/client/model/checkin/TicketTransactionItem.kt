package com.lantenix.client.model.checkin

import com.lantenix.client.model.payment.PaymentPaymentMethodBrandTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.PaymentTypes
import kotlinx.datetime.Instant

/** A payment or refund taken on a ticket, with what of it can still be refunded. */
data class TicketTransactionItem(
    val uuid: Int,
    val type: PaymentTypes,
    val amount: Double,
    val createTime: Instant,
    val cashDrawerId: Int,
    val terminalName: String,
    val refunded: Boolean,
    val paymentPlatformType: PaymentPlatformOriginTypes,
    val lastFourCharacters: String? = null,
    val brandType: PaymentPaymentMethodBrandTypes? = null,
    val note: String? = null,
    val paymentIntentId: String? = null,
    val paymentFacId: String? = null,
    val refundAvailable: Double = 0.0,
)
