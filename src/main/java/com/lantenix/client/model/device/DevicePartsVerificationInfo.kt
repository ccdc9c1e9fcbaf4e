package com.lantenix.client.model.device

/** The parts verification module of an iOS device test. */
data class DevicePartsVerificationInfo(
    val fingerPrint: String? = null,
    val fingerPrintFactorySerialNumber: String? = null,
    val fingerPrintSerialNumber: String? = null,
    val frontCamera: String? = null,
    val frontCameraFactorySerialNumber: String? = null,
    val frontCameraSerialNumber: String? = null,
    val backCamera: String? = null,
    val backCameraFactorySerialNumber: String? = null,
    val backCameraSerialNumber: String? = null,
    val battery: String? = null,
    val batteryFactorySerialNumber: String? = null,
    val batterySerialNumber: String? = null,
    val screen: String? = null,
    val screenFactorySerialNumber: String? = null,
    val screenSerialNumber: String? = null,
)
