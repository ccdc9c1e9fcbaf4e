package com.lantenix.client.model.payment

import com.lantenix.service.graphql.type.PaymentTypes as GraphQLPaymentTypes

/** How a payment was taken, or refunded. */
enum class PaymentTypes {
    CARD, CASH, PAYPAL, LINK, CHECK, TRANSFER, OTHER,
    CARD_REFUND, CASH_REFUND, PAYPAL_REFUND, LINK_REFUND, CHECK_REFUND, TRANSFER_REFUND, OTHER_REFUND;

    companion object {
        /** The type named by [value] in any case; an unknown name gives OTHER. */
        fun toEnumType(value: String): PaymentTypes =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: OTHER
    }
}

fun GraphQLPaymentTypes.toClientSide(): PaymentTypes = PaymentTypes.valueOf(name)
