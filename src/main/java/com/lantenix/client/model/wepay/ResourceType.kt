package com.lantenix.client.model.wepay

/** The kind of WePay resource an rbit is about. [rawValue] is the GraphQL enum value. */
enum class ResourceType {
    LEGAL_ENTITIES, ACCOUNTS, PAYMENTS;

    val rawValue: String get() = name

    companion object {
        fun safeValueOf(rawValue: String): ResourceType? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
