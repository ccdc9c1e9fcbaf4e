package com.lantenix.client.model.stripe

/** Why a refund was made. */
enum class StripeRefundReasonTypes {
    DUPLICATE, FRAUDULENT, REQUESTED_BY_CUSTOMER;

    companion object {
        /** The constant of the same name as the GraphQL enum value [type]. */
        fun toEnumType(type: String): StripeRefundReasonTypes = valueOf(type)
    }
}
