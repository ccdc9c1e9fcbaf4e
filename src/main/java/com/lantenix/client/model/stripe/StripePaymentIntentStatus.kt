package com.lantenix.client.model.stripe

/** The state of a payment intent. */
enum class StripePaymentIntentStatus {
    REQUIRES_PAYMENT_METHOD, REQUIRES_CONFIRMATION, REQUIRES_ACTION, PROCESSING, REQUIRES_CAPTURE, CANCELED, SUCCEEDED;

    companion object {
        /** The constant of the same name as the GraphQL enum value [status]. */
        fun toEnumType(status: String): StripePaymentIntentStatus = valueOf(status)
    }
}
