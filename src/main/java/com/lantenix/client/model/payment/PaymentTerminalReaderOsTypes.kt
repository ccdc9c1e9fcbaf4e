package com.lantenix.client.model.payment

/** The system a terminal card reader runs on. */
enum class PaymentTerminalReaderOsTypes {
    ANDROID, IOS;

    companion object {
        /** The constant of the same name as the GraphQL enum value [type]. */
        fun toEnumType(type: String): PaymentTerminalReaderOsTypes = valueOf(type)
    }
}
