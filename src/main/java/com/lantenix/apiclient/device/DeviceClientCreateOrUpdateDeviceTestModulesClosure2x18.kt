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
     * The unchecked casts mean this closure must only run when deviceTest is DeviceTest.IOS; any
     * other subtype throws ClassCastException at the first cast, before the mutation is sent. The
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
                    deviceType = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.deviceType,
                    has3dTouch = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.has3DTouch,
                    hasAccelGyro = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasAccelGyro,
                    hasAmbientLightSensor = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasAmbientLightSensor,
                    hasAudioJack = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasAudioJack,
                    hasBackCamera = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasBackCamera,
                    hasBattery = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasBattery,
                    hasFrontCamera = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasFrontCamera,
                    hasLedflash = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasLEDFlash,
                    hasMic = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasMic,
                    hasNfc = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasNFC,
                    hasProximitySensor = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasProximitySensor,
                    hasScreen = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasScreen,
                    hasSpeaker = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasSpeaker,
                    hasTelephony = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasTelephony,
                    hasVibrator = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasVibrator,
                    hasVolumeButtons = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasVolumeButtons,
                    hasWirelessCharge = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasWirelessCharge,
                    isDualSim = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.isDualSIM,
                    buttons = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.buttons?.joinToString(","),
                    hasActionButton = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasActionButton,
                    hasFaceId = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasFaceID,
                    hasFaceUnlock = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasFaceUnlock,
                    hasFingerprint = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasFingerprint,
                    hasFrontIrCamera = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasFrontIRCamera,
                    hasFrontIrProjector = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasFrontIRProjector,
                    hasHomeButton = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasHomeButton,
                    hasLateralButton = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasLateralButton,
                    hasMagneticSensor = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasMagneticSensor,
                    hasPermissionMonitoring = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasPermissionMonitoring,
                    hasRingerSwitch = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasRingerSwitch,
                    hasTelephotoCamera = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasTelephotoCamera,
                    hasTouchId = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasTouchID,
                    hasTristar = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasTristar,
                    hasUltraWideCamera = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasUltraWideCamera,
                    hasUsbDebugSecurity = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasUsbDebugSecurity,
                    osNotSupported = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.osNotSupported,
                    sim1IsEmbedded = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.sim1IsEmbedded,
                    sim2IsEmbedded = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.sim2IsEmbedded,
                    hasCaptureButton = (deviceTest as DeviceTest.IOS).deviceCapabilitiesInfo.hasCaptureButton,
                ),
            )
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceTestCapabilitiesInfo
            ?.deviceTestCapabilitiesInfos
            ?: throw java.lang.IllegalArgumentException("Device Test Capabilities Info creation failed")
}
