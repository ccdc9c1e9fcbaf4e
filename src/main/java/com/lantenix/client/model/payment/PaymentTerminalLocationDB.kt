package com.lantenix.client.model.payment

import com.lantenix.client.model.stripe.TerminalLocation
import kotlinx.datetime.Instant

/** A store's terminal location with its card readers and, for Stripe, the Stripe location. */
data class PaymentTerminalLocationDB(
    val id: Int,
    val active: Boolean,
    val typeFacilitator: PaymentFacilitatorTypes,
    val locationFacilitatorId: String,
    val userId: String,
    val organizationId: Int,
    val storeId: Int,
    val createTime: Instant,
    val updateTime: Instant?,
    val readers: List<PaymentTerminalReaderDB>,
    val stripeTerminalLocation: TerminalLocation?,
)
