package com.lantenix.client.model.stripe

/** The model of a card reader. */
enum class StripeTerminalReaderTypes {
    BBPOS_WISEPOS_E, STRIPE_M2, STRIPE_S700;

    companion object {
        /** The constant of the same name as the GraphQL enum value [type]. */
        fun toEnumType(type: String): StripeTerminalReaderTypes = valueOf(type)
    }
}
