package com.lantenix.client.model.stripe

/** The state of an invoice. */
enum class StripeInvoiceStatus {
    DRAFT, OPEN, PAID, UNCOLLECTIBLE, VOID;

    companion object {
        /** The constant of the same name as the GraphQL enum value [status]. */
        fun toEnumType(status: String): StripeInvoiceStatus = valueOf(status)
    }
}
