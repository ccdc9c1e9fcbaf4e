package com.lantenix.client.model.payment

/** The brand of a stored card. */
enum class PaymentPaymentMethodBrandTypes { VISA, MASTERCARD, AMEX }
