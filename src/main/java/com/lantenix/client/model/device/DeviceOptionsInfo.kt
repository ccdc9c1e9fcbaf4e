package com.lantenix.client.model.device

/** The options module of an iOS device test. */
data class DeviceOptionsInfo(
    val isActivated: Boolean? = null,
    val isAssistiveTouchEnabled: Boolean? = null,
    val isLanguageSpanish: Boolean? = null,
    val isLanguageEnglish: Boolean? = null,
)
