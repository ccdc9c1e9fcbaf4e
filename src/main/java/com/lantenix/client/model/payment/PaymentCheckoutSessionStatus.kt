package com.lantenix.client.model.payment

/** The state of an online checkout session. */
enum class PaymentCheckoutSessionStatus {
    OPEN, COMPLETE, EXPIRED;

    companion object {
        /** The constant of the same name as the GraphQL enum value [type]. */
        fun toEnumType(type: String): PaymentCheckoutSessionStatus = valueOf(type)
    }
}
