package com.lantenix.client.model.payment

/** The brand of a stored card. */
enum class PaymentPaymentMethodBrandTypes { VISA, MASTERCARD, AMEX }

fun com.lantenix.service.graphql.type.PaymentPaymentMethodBrandTypes.toClientSide(): PaymentPaymentMethodBrandTypes =
    PaymentPaymentMethodBrandTypes.valueOf(name)
