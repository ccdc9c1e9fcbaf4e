package com.lantenix.client.model.stripe

/** The state of a subscription. */
enum class StripeSubscriptionStatus {
    INCOMPLETE, INCOMPLETE_EXPIRED, TRIALING, ACTIVE, PAST_DUE, CANCELED, UNPAID, PAUSED;

    companion object {
        /** The constant of the same name as the GraphQL enum value [status]. */
        fun toEnumType(status: String): StripeSubscriptionStatus = valueOf(status)
    }
}
