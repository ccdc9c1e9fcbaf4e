/*
 * Builds one GraphQL mutation that upserts the capability flags of an Android device test, runs it
 * through the graphile client held by DeviceClient, and returns the capability records the server
 * sends back. The class is itself a suspend function over CoroutineScope, so an instance can be
 * passed wherever such a lambda is expected; the scope argument is not used. The constructor only
 * stores the three inputs, and all work happens in invoke.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestCapabilitiesInfoMutation
import kotlinx.coroutines.CoroutineScope

// Sends the capabilities info of an Android device test.
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x8(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestCapabilitiesInfoMutation.DeviceTestCapabilitiesInfo> {

    /**
     * Precondition: deviceTest must be a DeviceTest.Android, otherwise the cast below throws
     * ClassCastException before any request is sent. Each call builds and sends a new mutation, so
     * invoking the same instance twice sends the same data twice.
     */
    override suspend fun invoke(
        scope: CoroutineScope
    ): List<CreateOrUpdateDeviceTestCapabilitiesInfoMutation.DeviceTestCapabilitiesInfo> {
        // The cast in the storeId argument also smart-casts deviceTest to the Android type for
        // every later argument, so those reads use the Android variant's deviceCapabilitiesInfo.
        // Every value is passed through as is except buttons, which is joined with commas: a list
        // of power and volumeUp becomes the single string power,volumeUp, while a null list stays
        // null instead of becoming text.
        val call = deviceClient.graphileClient.mutation(
            CreateOrUpdateDeviceTestCapabilitiesInfoMutation(
                deviceTestId = testId,
                storeId = (deviceTest as DeviceTest.Android).storeId,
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
                hasCaptureButton = deviceTest.deviceCapabilitiesInfo.hasCaptureButton
            )
        )
        // Executing the mutation suspends until the response arrives; errors raised by
        // lanteNixExecute propagate to the caller unchanged.
        val testCapabilitiesInfoSnapshot = call.lanteNixExecute()
        // The upsert field is nullable, and a missing result is not rejected at this point; the
        // null check on return decides what happens.
        val createdDeviceTestCapabilitiesInfo =
            testCapabilitiesInfoSnapshot.lanteNixData().insertOrUpdateDeviceTestCapabilitiesInfo

        // Two null cases end in IllegalArgumentException: no upsert payload at all, or a payload
        // without a record list. An empty list is not null, so it is returned as is and the caller
        // must handle it.
        return createdDeviceTestCapabilitiesInfo?.deviceTestCapabilitiesInfos
            ?: throw IllegalArgumentException("Device Test Capabilities Info creation failed")
    }
}
