package com.lantenix.client.model.stripe

/** The state of an outgoing callback delivery. */
enum class StripeCallbackDeliveryStatusTypes {
    PENDING, DELIVERED, FAILED
}
