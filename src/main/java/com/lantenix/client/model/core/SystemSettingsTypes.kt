package com.lantenix.client.model.core

/** The system-wide settings. */
enum class SystemSettingsTypes {
    MAINTENANCE_MODE, MIN_APP_VERSION;

    companion object {
        /** The constant of that name; throws IllegalArgumentException for any other text. */
        fun toEnumType(value: String): SystemSettingsTypes = valueOf(value)
    }
}
