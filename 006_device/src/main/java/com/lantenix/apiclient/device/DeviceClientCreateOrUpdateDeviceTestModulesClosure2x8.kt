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
     * Runs as a suspend lambda taking a CoroutineScope, which is not used here; the call suspends
     * on the mutation execution. Returns the saved capabilities rows, or throws if the response
     * carries none.
     */
    override suspend fun invoke(
        scope: CoroutineScope
    ): List<CreateOrUpdateDeviceTestCapabilitiesInfoMutation.DeviceTestCapabilitiesInfo> {
        // The cast to DeviceTest.Android throws ClassCastException for any other DeviceTest
        // subtype, before any request is built or sent. Later lines read deviceTest through the
        // smart cast this cast enables.
        val call = deviceClient.graphileClient.mutation(
            CreateOrUpdateDeviceTestCapabilitiesInfoMutation(
                device_test_id = testId,
                store_id = (deviceTest as DeviceTest.Android).storeId,
                device_type = deviceTest.deviceCapabilitiesInfo.deviceType,
                has_3d_touch = deviceTest.deviceCapabilitiesInfo.has3DTouch,
                has_accel_gyro = deviceTest.deviceCapabilitiesInfo.hasAccelGyro,
                has_ambient_light_sensor = deviceTest.deviceCapabilitiesInfo.hasAmbientLightSensor,
                has_audio_jack = deviceTest.deviceCapabilitiesInfo.hasAudioJack,
                has_back_camera = deviceTest.deviceCapabilitiesInfo.hasBackCamera,
                has_battery = deviceTest.deviceCapabilitiesInfo.hasBattery,
                has_front_camera = deviceTest.deviceCapabilitiesInfo.hasFrontCamera,
                has_led_flash = deviceTest.deviceCapabilitiesInfo.hasLEDFlash,
                has_mic = deviceTest.deviceCapabilitiesInfo.hasMic,
                has_nfc = deviceTest.deviceCapabilitiesInfo.hasNFC,
                has_proximity_sensor = deviceTest.deviceCapabilitiesInfo.hasProximitySensor,
                has_screen = deviceTest.deviceCapabilitiesInfo.hasScreen,
                has_speaker = deviceTest.deviceCapabilitiesInfo.hasSpeaker,
                has_telephony = deviceTest.deviceCapabilitiesInfo.hasTelephony,
                has_vibrator = deviceTest.deviceCapabilitiesInfo.hasVibrator,
                has_volume_buttons = deviceTest.deviceCapabilitiesInfo.hasVolumeButtons,
                has_wireless_charge = deviceTest.deviceCapabilitiesInfo.hasWirelessCharge,
                is_dual_sim = deviceTest.deviceCapabilitiesInfo.isDualSIM,
                buttons = deviceTest.deviceCapabilitiesInfo.buttons?.joinToString(","),
                has_action_button = deviceTest.deviceCapabilitiesInfo.hasActionButton,
                has_face_id = deviceTest.deviceCapabilitiesInfo.hasFaceID,
                has_face_unlock = deviceTest.deviceCapabilitiesInfo.hasFaceUnlock,
                has_fingerprint = deviceTest.deviceCapabilitiesInfo.hasFingerprint,
                has_front_ir_camera = deviceTest.deviceCapabilitiesInfo.hasFrontIRCamera,
                has_front_ir_projector = deviceTest.deviceCapabilitiesInfo.hasFrontIRProjector,
                has_home_button = deviceTest.deviceCapabilitiesInfo.hasHomeButton,
                has_lateral_button = deviceTest.deviceCapabilitiesInfo.hasLateralButton,
                has_magnetic_sensor = deviceTest.deviceCapabilitiesInfo.hasMagneticSensor,
                has_permission_monitoring = deviceTest.deviceCapabilitiesInfo.hasPermissionMonitoring,
                has_ringer_switch = deviceTest.deviceCapabilitiesInfo.hasRingerSwitch,
                has_telephoto_camera = deviceTest.deviceCapabilitiesInfo.hasTelephotoCamera,
                has_touch_id = deviceTest.deviceCapabilitiesInfo.hasTouchID,
                has_tristar = deviceTest.deviceCapabilitiesInfo.hasTristar,
                has_ultra_wide_camera = deviceTest.deviceCapabilitiesInfo.hasUltraWideCamera,
                has_usb_debug_security = deviceTest.deviceCapabilitiesInfo.hasUsbDebugSecurity,
                os_not_supported = deviceTest.deviceCapabilitiesInfo.osNotSupported,
                sim1_is_embedded = deviceTest.deviceCapabilitiesInfo.sim1IsEmbedded,
                sim2_is_embedded = deviceTest.deviceCapabilitiesInfo.sim2IsEmbedded,
                has_capture_button = deviceTest.deviceCapabilitiesInfo.hasCaptureButton
            )
        )
        // Executing the mutation suspends until the response arrives; errors raised by
        // lanteNixExecute propagate to the caller unchanged.
        val testCapabilitiesInfoSnapshot = call.lanteNixExecute()
        // A null insertOrUpdateDeviceTestCapabilitiesInfo means the server returned no payload for
        // this mutation, which the return below turns into an exception.
        val createdDeviceTestCapabilitiesInfo =
            testCapabilitiesInfoSnapshot.lanteNixData().insertOrUpdateDeviceTestCapabilitiesInfo

        // An empty list is returned as is, so only a null payload or a null list counts as
        // failure. IllegalArgumentException is thrown here even though the arguments themselves
        // were accepted. The buttons field above is sent as one comma-joined string, e.g.
        // ["home","power"] becomes "home,power", and null stays null.
        return createdDeviceTestCapabilitiesInfo?.deviceTestCapabilitiesInfos
            ?: throw IllegalArgumentException("Device Test Capabilities Info creation failed")
    }
}
