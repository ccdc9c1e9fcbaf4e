package com.lantenix.client.model.payment

import com.lantenix.client.model.stripe.TerminalReader
import kotlinx.datetime.Instant

/** A card reader at a terminal location and, for Stripe, the Stripe reader. */
data class PaymentTerminalReaderDB(
    val id: Int,
    val active: Boolean,
    val locationId: Int,
    val typeFacilitator: PaymentFacilitatorTypes,
    val readerFacilitatorId: String?,
    val osType: PaymentTerminalReaderOsTypes,
    val userId: String,
    val organizationId: Int,
    val storeId: Int,
    val createTime: Instant,
    val updateTime: Instant?,
    val name: String,
    val terminalReader: TerminalReader?,
    val defaultReader: Boolean,
)
