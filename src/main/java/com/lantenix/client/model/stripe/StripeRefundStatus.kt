package com.lantenix.client.model.stripe

/** The state of a refund. */
enum class StripeRefundStatus {
    PENDING, REQUIRES_ACTION, SUCCEEDED, FAILED, CANCELED;

    companion object {
        /** The constant of the same name as the GraphQL enum value [status]. */
        fun toEnumType(status: String): StripeRefundStatus = valueOf(status)
    }
}
