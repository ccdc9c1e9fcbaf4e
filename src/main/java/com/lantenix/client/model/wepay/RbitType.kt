package com.lantenix.client.model.wepay

/** What an rbit tells. [rawValue] is the GraphQL enum value. */
enum class RbitType {
    ADDRESS, EMAIL, PHONE, WEBSITE, BUSINESS_DESCRIPTION;

    val rawValue: String get() = name

    companion object {
        fun safeValueOf(rawValue: String): RbitType? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
