package com.lantenix.client.model.device

/** The account locks module of a device test. */
data class DeviceAccountLocksInfo(
    val MDM: String? = null,
    val profileInstalled: String? = null,
    val passcode: String? = null,
    val activationLock: String? = null,
    val iCloud: String? = null,
    val FMIP: String? = null,
    val google: String? = null,
)
