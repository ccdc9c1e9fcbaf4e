package com.lantenix.client.model.stripe

/** The kind of a connected Stripe account. */
enum class StripeAccountsTypes {
    STANDARD, EXPRESS, CUSTOM;

    companion object {
        /** The constant of the same name as the GraphQL enum value [type]. */
        fun toEnumType(type: String): StripeAccountsTypes = valueOf(type)
    }
}
