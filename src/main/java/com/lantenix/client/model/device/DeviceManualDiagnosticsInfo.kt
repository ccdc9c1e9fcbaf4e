package com.lantenix.client.model.device

/** The manual diagnostics module of a device test. */
data class DeviceManualDiagnosticsInfo(
    val totalTests: Int? = null,
    val totalSucceededTests: Int? = null,
    val vibrator: String? = null,
    val speaker: String? = null,
    val lcd: String? = null,
    val wirelessCharging: String? = null,
    val touchscreen: String? = null,
    val ledFlash: String? = null,
    val mic: String? = null,
    val frontCamera: String? = null,
    val backCamera: String? = null,
)
