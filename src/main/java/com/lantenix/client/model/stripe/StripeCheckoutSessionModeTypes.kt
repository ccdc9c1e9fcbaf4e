package com.lantenix.client.model.stripe

/** What a checkout session collects. */
enum class StripeCheckoutSessionModeTypes {
    PAYMENT, SETUP, SUBSCRIPTION;

    companion object {
        /** The constant of the same name as the GraphQL enum value [type]. */
        fun toEnumType(type: String): StripeCheckoutSessionModeTypes = valueOf(type)
    }
}
