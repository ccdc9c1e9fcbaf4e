package com.lantenix.client.model.wepay

/** Where an rbit's information comes from. [rawValue] is the GraphQL enum value. */
enum class RbitSourceType {
    USER, PARTNER_DATABASE, THIRD_PARTY;

    val rawValue: String get() = name

    companion object {
        fun safeValueOf(rawValue: String): RbitSourceType? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
