package com.lantenix.client.model.wepay

/** The WePay event a notification preference subscribes to. [rawValue] is the GraphQL enum value. */
enum class WePayNotificationPreferenceTopicType {
    ACCOUNTS_CREATED, ACCOUNTS_UPDATED, PAYMENTS_CREATED, PAYMENTS_COMPLETED, REFUNDS_COMPLETED;

    val rawValue: String get() = name

    companion object {
        fun safeValueOf(rawValue: String): WePayNotificationPreferenceTopicType? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
