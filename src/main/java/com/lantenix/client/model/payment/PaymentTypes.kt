package com.lantenix.client.model.payment

/** How a payment was paid, or how it was refunded. */
enum class PaymentTypes {
    CARD, LINK, CASH, PAYPAL, TRANSFER, CHECK, OTHER,
    CARD_REFUND, LINK_REFUND, CASH_REFUND, PAYPAL_REFUND, TRANSFER_REFUND, CHECK_REFUND, OTHER_REFUND;

    companion object {
        /** The constant of the same name as the GraphQL enum value [type]. */
        fun toEnumType(type: String): PaymentTypes = valueOf(type)
    }
}

/** The constant of the same name as the GraphQL enum value. */
fun com.lantenix.service.graphql.type.PaymentTypes.toClientSide(): PaymentTypes = PaymentTypes.valueOf(name)
