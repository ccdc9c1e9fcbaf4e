package com.lantenix.client.model.core

import kotlinx.datetime.Instant

/** A system-wide setting. */
data class SystemSetting(
    val id: Int,
    val type: SystemSettingsTypes,
    val value: String?,
    val enabled: Boolean,
    val createTime: Instant,
    val updateTime: Instant?,
)
