package com.lantenix.client.model.checkin

import com.lantenix.client.model.payment.PaymentTypes
import kotlinx.datetime.Instant

/** One payment of the payments report. */
data class PaymentDetail(
    val transactionId: String,
    val createTime: Instant?,
    val uuid: String,
    val typePayment: PaymentTypes,
    val notes: String,
    val amount: Double,
)
