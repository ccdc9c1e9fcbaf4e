/*
 * Holds one device test as one of three subtypes that share a common header through the abstract
 * properties. Android and IOS carry one object per diagnostics module, and IOS adds parts
 * verification and options. Manual has no module objects and keeps the device details as free
 * text. A `when` over DeviceTest must cover all three subtypes before it can read module fields.
 */
package com.lantenix.client.model.device

import com.lantenix.client.model.checkin.CheckinFeatureTypes
import kotlinx.datetime.Instant

/** A device test (diagnostics run) with the modules its kind saves; id 0 means not stored yet. */
sealed class DeviceTest {
    abstract val id: Int
    abstract val storeId: Int
    /**
     * Has no default in any subtype, so even a test that is not stored yet needs a uuid.
     */
    abstract val uuid: String
    /**
     * Defaults to null in every subtype.
     */
    abstract val date: Instant?
    abstract val deviceType: DeviceTypes
    /**
     * Each subtype defaults this to its own kind (ANDROID, IOS or MANUAL). It is still an ordinary
     * constructor parameter, so a caller can pass another value.
     */
    abstract val testType: DeviceTestTypes
    /**
     * Defaults to COMPLETED in every subtype, so a running test must pass IN_PROGRESS explicitly.
     */
    abstract val status: DeviceTestStatus
    /**
     * The check-in feature the test counts under; every subtype defaults it to DIAGNOSTICS.
     */
    abstract val test: CheckinFeatureTypes
    /**
     * These counts and the rating default to null in every subtype, so null means not given rather
     * than zero.
     */
    abstract val totalIssuesFound: Int?
    abstract val totalEmptyKeys: Int?
    abstract val rating: DeviceTestRating?

    data class Android(
        override val id: Int,
        override val storeId: Int,
        override val uuid: String,
        override val date: Instant? = null,
        override val deviceType: DeviceTypes,
        override val testType: DeviceTestTypes = DeviceTestTypes.ANDROID,
        override val status: DeviceTestStatus = DeviceTestStatus.COMPLETED,
        override val test: CheckinFeatureTypes = CheckinFeatureTypes.DIAGNOSTICS,
        override val totalIssuesFound: Int? = null,
        override val totalEmptyKeys: Int? = null,
        override val rating: DeviceTestRating? = null,
        val deviceBasicInfo: DeviceBasicInfo = DeviceBasicInfo(),
        val deviceStatusInfo: DeviceStatusInfo = DeviceStatusInfo(),
        val deviceBatteryStatusInfo: DeviceBatteryStatusInfo = DeviceBatteryStatusInfo(),
        val deviceAccountLocksInfo: DeviceAccountLocksInfo = DeviceAccountLocksInfo(),
        val deviceInternalDiagnosticsInfo: DeviceInternalDiagnosticsInfo = DeviceInternalDiagnosticsInfo(),
        val deviceExternalDiagnosticsInfo: DeviceExternalDiagnosticsInfo = DeviceExternalDiagnosticsInfo(),
        val deviceManualDiagnosticsInfo: DeviceManualDiagnosticsInfo = DeviceManualDiagnosticsInfo(),
        val deviceCapabilitiesInfo: DeviceCapabilitiesInfo = DeviceCapabilitiesInfo(),
    ) : DeviceTest()

    /**
     * Each module defaults to its no-argument instance, so module properties are never null even
     * when the test reported nothing for them.
     */
    data class IOS(
        override val id: Int,
        override val storeId: Int,
        override val uuid: String,
        override val date: Instant? = null,
        override val deviceType: DeviceTypes,
        override val testType: DeviceTestTypes = DeviceTestTypes.IOS,
        override val status: DeviceTestStatus = DeviceTestStatus.COMPLETED,
        override val test: CheckinFeatureTypes = CheckinFeatureTypes.DIAGNOSTICS,
        override val totalIssuesFound: Int? = null,
        override val totalEmptyKeys: Int? = null,
        override val rating: DeviceTestRating? = null,
        val deviceBasicInfo: DeviceBasicInfo = DeviceBasicInfo(),
        val deviceStatusInfo: DeviceStatusInfo = DeviceStatusInfo(),
        val deviceBatteryStatusInfo: DeviceBatteryStatusInfo = DeviceBatteryStatusInfo(),
        val deviceAccountLocksInfo: DeviceAccountLocksInfo = DeviceAccountLocksInfo(),
        val deviceInternalDiagnosticsInfo: DeviceInternalDiagnosticsInfo = DeviceInternalDiagnosticsInfo(),
        val deviceExternalDiagnosticsInfo: DeviceExternalDiagnosticsInfo = DeviceExternalDiagnosticsInfo(),
        val deviceManualDiagnosticsInfo: DeviceManualDiagnosticsInfo = DeviceManualDiagnosticsInfo(),
        val deviceCapabilitiesInfo: DeviceCapabilitiesInfo = DeviceCapabilitiesInfo(),
        val devicePartsVerificationInfo: DevicePartsVerificationInfo = DevicePartsVerificationInfo(),
        val deviceOptionsInfo: DeviceOptionsInfo = DeviceOptionsInfo(),
    ) : DeviceTest()

    /**
     * All device details are nullable strings that default to null; brand, model, color and issues
     * are plain text rather than ids.
     */
    data class Manual(
        override val id: Int,
        override val storeId: Int,
        override val uuid: String,
        override val date: Instant? = null,
        override val deviceType: DeviceTypes,
        override val testType: DeviceTestTypes = DeviceTestTypes.MANUAL,
        override val status: DeviceTestStatus = DeviceTestStatus.COMPLETED,
        override val test: CheckinFeatureTypes = CheckinFeatureTypes.DIAGNOSTICS,
        override val totalIssuesFound: Int? = null,
        override val totalEmptyKeys: Int? = null,
        override val rating: DeviceTestRating? = null,
        val deviceId: String? = null,
        val deviceBrand: String? = null,
        val deviceModel: String? = null,
        val deviceDescription: String? = null,
        val deviceColor: String? = null,
        val deviceIssues: String? = null,
        val deviceBatteryRange: String? = null,
        val comments: String? = null,
        val devicePhoneCarrier: String? = null,
    ) : DeviceTest()
}
