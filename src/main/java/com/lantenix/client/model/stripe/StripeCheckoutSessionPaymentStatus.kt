package com.lantenix.client.model.stripe

/** Whether a checkout session's payment is made. */
enum class StripeCheckoutSessionPaymentStatus {
    PAID, UNPAID, NO_PAYMENT_REQUIRED;

    companion object {
        /** The constant of the same name as the GraphQL enum value [status]. */
        fun toEnumType(status: String): StripeCheckoutSessionPaymentStatus = valueOf(status)
    }
}
