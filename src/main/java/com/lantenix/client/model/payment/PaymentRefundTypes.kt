package com.lantenix.client.model.payment

/** Whether a refund returns the whole payment or a part of it. */
enum class PaymentRefundTypes {
    FULL, PARTIAL;

    companion object {
        /** The constant of the same name as the GraphQL enum value [type]. */
        fun toEnumType(type: String): PaymentRefundTypes = valueOf(type)
    }
}
