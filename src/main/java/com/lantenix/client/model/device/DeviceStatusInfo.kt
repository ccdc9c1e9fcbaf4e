package com.lantenix.client.model.device

/** The status module of a device test. */
data class DeviceStatusInfo(
    val activationState: String? = null,
    val simTray: String? = null,
    val simCard: String? = null,
    val simTray2: String? = null,
    val simCard2: String? = null,
    val dataWipe: Boolean = false,
    val rooted: Boolean = false,
    val deviceMode: String? = null,
)
