package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestCapabilitiesInfoMutation
import kotlinx.coroutines.CoroutineScope

/**
 * Creates or updates the capabilities info of an iOS device test.
 */
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x18(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestCapabilitiesInfoMutation.DeviceTestCapabilitiesInfo> {

    /**
     * The cast means this closure must only run when deviceTest is DeviceTest.IOS; any other
     * subtype throws ClassCastException at the cast, before the mutation is sent. The
     * scope parameter is not used. Buttons, when present, are sent as one comma-joined string, so
     * a list of "power" and "volumeUp" becomes "power,volumeUp"; a null list stays null, while an
     * empty list becomes an empty string, which is not the same value on the wire. Field names are
     * mapped by hand, and several differ only in case or wording (has3DTouch to has3dTouch,
     * hasLEDFlash to hasLedflash, isDualSIM to isDualSim), so a rename on either side must be
     * matched here. If the response carries no insertOrUpdateDeviceTestCapabilitiesInfo payload or
     * its list is null, the call throws IllegalArgumentException instead of returning an empty
     * list. An empty list from the server is still returned as is. Errors raised inside
     * lanteNixExecute or lanteNixData pass through unchanged.
     */
    override suspend fun invoke(
        scope: CoroutineScope
    ): List<CreateOrUpdateDeviceTestCapabilitiesInfoMutation.DeviceTestCapabilitiesInfo> =
        deviceClient.graphileClient
            .mutation(
                CreateOrUpdateDeviceTestCapabilitiesInfoMutation(
                    deviceTestId = testId,
                    storeId = (deviceTest as DeviceTest.IOS).storeId,
                    deviceType = deviceTest.deviceCapabilitiesInfo.deviceType,
                    has3dTouch = deviceTest.deviceCapabilitiesInfo.has3DTouch,
                    hasAccelGyro = deviceTest.deviceCapabilitiesInfo.hasAccelGyro,
                    hasAmbientLightSensor = deviceTest.deviceCapabilitiesInfo.hasAmbientLightSensor,
                    hasAudioJack = deviceTest.deviceCapabilitiesInfo.hasAudioJack,
                    hasBackCamera = deviceTest.deviceCapabilitiesInfo.hasBackCamera,
                    hasBattery = deviceTest.deviceCapabilitiesInfo.hasBattery,
                    hasFrontCamera = deviceTest.deviceCapabilitiesInfo.hasFrontCamera,
                    hasLedflash = deviceTest.deviceCapabilitiesInfo.hasLEDFlash,
                    hasMic = deviceTest.deviceCapabilitiesInfo.hasMic,
                    hasNfc = deviceTest.deviceCapabilitiesInfo.hasNFC,
                    hasProximitySensor = deviceTest.deviceCapabilitiesInfo.hasProximitySensor,
                    hasScreen = deviceTest.deviceCapabilitiesInfo.hasScreen,
                    hasSpeaker = deviceTest.deviceCapabilitiesInfo.hasSpeaker,
                    hasTelephony = deviceTest.deviceCapabilitiesInfo.hasTelephony,
                    hasVibrator = deviceTest.deviceCapabilitiesInfo.hasVibrator,
                    hasVolumeButtons = deviceTest.deviceCapabilitiesInfo.hasVolumeButtons,
                    hasWirelessCharge = deviceTest.deviceCapabilitiesInfo.hasWirelessCharge,
                    isDualSim = deviceTest.deviceCapabilitiesInfo.isDualSIM,
                    buttons = deviceTest.deviceCapabilitiesInfo.buttons?.joinToString(","),
                    hasActionButton = deviceTest.deviceCapabilitiesInfo.hasActionButton,
                    hasFaceId = deviceTest.deviceCapabilitiesInfo.hasFaceID,
                    hasFaceUnlock = deviceTest.deviceCapabilitiesInfo.hasFaceUnlock,
                    hasFingerprint = deviceTest.deviceCapabilitiesInfo.hasFingerprint,
                    hasFrontIrCamera = deviceTest.deviceCapabilitiesInfo.hasFrontIRCamera,
                    hasFrontIrProjector = deviceTest.deviceCapabilitiesInfo.hasFrontIRProjector,
                    hasHomeButton = deviceTest.deviceCapabilitiesInfo.hasHomeButton,
                    hasLateralButton = deviceTest.deviceCapabilitiesInfo.hasLateralButton,
                    hasMagneticSensor = deviceTest.deviceCapabilitiesInfo.hasMagneticSensor,
                    hasPermissionMonitoring = deviceTest.deviceCapabilitiesInfo.hasPermissionMonitoring,
                    hasRingerSwitch = deviceTest.deviceCapabilitiesInfo.hasRingerSwitch,
                    hasTelephotoCamera = deviceTest.deviceCapabilitiesInfo.hasTelephotoCamera,
                    hasTouchId = deviceTest.deviceCapabilitiesInfo.hasTouchID,
                    hasTristar = deviceTest.deviceCapabilitiesInfo.hasTristar,
                    hasUltraWideCamera = deviceTest.deviceCapabilitiesInfo.hasUltraWideCamera,
                    hasUsbDebugSecurity = deviceTest.deviceCapabilitiesInfo.hasUsbDebugSecurity,
                    osNotSupported = deviceTest.deviceCapabilitiesInfo.osNotSupported,
                    sim1IsEmbedded = deviceTest.deviceCapabilitiesInfo.sim1IsEmbedded,
                    sim2IsEmbedded = deviceTest.deviceCapabilitiesInfo.sim2IsEmbedded,
                    hasCaptureButton = deviceTest.deviceCapabilitiesInfo.hasCaptureButton,
                ),
            )
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceTestCapabilitiesInfo
            ?.deviceTestCapabilitiesInfos
            ?: throw java.lang.IllegalArgumentException("Device Test Capabilities Info creation failed")
}
