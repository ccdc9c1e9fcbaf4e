package com.lantenix.client.model.payment

/** How a fee is counted: a share of the amount or a fixed sum. */
enum class PaymentFacilitatorFeeAmountTypes {
    PERCENTAGE, FIXED;

    companion object {
        /** The constant of the same name as the GraphQL enum value [type]. */
        fun toEnumType(type: String): PaymentFacilitatorFeeAmountTypes = valueOf(type)
    }
}
