package com.lantenix.client.model.payment

/** The payment facilitator behind a card, subscription store or payment. */
enum class PaymentFacilitatorTypes {
    STRIPE, WEPAY;

    companion object {
        /** The constant of the same name as the GraphQL enum value [type]. */
        fun toEnumType(type: String): PaymentFacilitatorTypes = valueOf(type)
    }
}
