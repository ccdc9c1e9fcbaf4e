package com.lantenix.client.model.stripe

/** The state of a checkout session. */
enum class StripeCheckoutSessionStatus {
    OPEN, COMPLETE, EXPIRED;

    companion object {
        /** The constant of the same name as the GraphQL enum value [status]. */
        fun toEnumType(status: String): StripeCheckoutSessionStatus = valueOf(status)
    }
}
