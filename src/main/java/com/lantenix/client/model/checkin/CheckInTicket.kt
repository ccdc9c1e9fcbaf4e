package com.lantenix.client.model.checkin

import com.lantenix.client.model.core.Customer
import kotlinx.datetime.Instant

/** A store's repair ticket: its check-ins, lines, payments and the totals worked out from them. */
data class CheckInTicket(
    val id: Int,
    val uuid: String,
    val storeId: Int,
    val status: CheckinTicketStatus,
    val paymentStatus: CheckinPaymentStatus,
    val customerId: Int? = null,
    val customer: Customer? = null,
    val contact: TicketContact? = null,
    val taxes: Double? = null,
    val discount: Double? = null,
    val discountType: CheckinDiscountTypes = CheckinDiscountTypes.NONE,
    val subtotal: Double? = null,
    val total: Double? = null,
    val createdOn: Instant? = null,
    val checkIns: List<CheckIn> = emptyList(),
    val inventoryItems: List<TicketInventoryItem> = emptyList(),
    val transactions: List<TicketTransactionItem> = emptyList(),
    val invoiceCreatedOn: Instant? = null,
    val invoiceCanceledOn: Instant? = null,
    val isRefundAvailable: Boolean = false,
    val isArchived: Boolean = false,
    val editing: Boolean = false,
)
