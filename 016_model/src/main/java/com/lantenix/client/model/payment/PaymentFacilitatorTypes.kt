package com.lantenix.client.model.payment

/** The payment facilitator behind a card, subscription store or payment. */
enum class PaymentFacilitatorTypes { STRIPE, WEPAY }
