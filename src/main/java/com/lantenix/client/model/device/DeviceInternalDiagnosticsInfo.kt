package com.lantenix.client.model.device

/** The internal (chip) diagnostics module of a device test. */
data class DeviceInternalDiagnosticsInfo(
    val totalTests: Int? = null,
    val totalSucceededTests: Int? = null,
    val bluetoothIC: String? = null,
    val wifiIC: String? = null,
    val frontCameraIC: String? = null,
    val backCameraIC: String? = null,
    val accelGyroIC: String? = null,
    val ambientLightIC: String? = null,
    val multiTouchIC: String? = null,
    val nfcIC: String? = null,
    val biometricsIC: String? = null,
    val tristarIC: String? = null,
    val frontIRCameraIC: String? = null,
    val frontIRProjectorIC: String? = null,
    val telephotoCameraIC: String? = null,
    val ultraWideCameraIC: String? = null,
    val gpsIC: String? = null,
)
