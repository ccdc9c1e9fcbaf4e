package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestInternalDiagnosticInfoMutation
import kotlinx.coroutines.CoroutineScope

/**
 * Suspending function object that writes the internal diagnostic section of one device test for an
 * Android device. The constructor takes deviceTest before testId, unlike the battery and
 * account-lock classes, so positional calls must follow this order.
 */
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x5(
    private val deviceClient: DeviceClient,
    private val deviceTest: DeviceTest,
    private val testId: Int,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestInternalDiagnosticInfoMutation.DeviceTestInternalDiagnosticInfo> {

    /**
     * Non-Android tests fail the cast with ClassCastException before any request. Missing totals
     * are sent as 0 rather than null: a report with totalTests null and totalSucceededTests 3 goes
     * out as 0 of 3. Argument names differ from the model fields, for example accelerometerStatus
     * comes from accelGyroIC. A missing insertOrUpdateDeviceTestInternalDiagnosticInfo payload
     * throws IllegalArgumentException.
     */
    override suspend fun invoke(scope: CoroutineScope): List<CreateOrUpdateDeviceTestInternalDiagnosticInfoMutation.DeviceTestInternalDiagnosticInfo> =
        deviceClient.graphileClient.mutation(
            CreateOrUpdateDeviceTestInternalDiagnosticInfoMutation(
                testId = testId,
                phoneId = (deviceTest as DeviceTest.Android).storeId,
                accelerometerStatus = deviceTest.deviceInternalDiagnosticsInfo.accelGyroIC,
                ambientLightStatus = deviceTest.deviceInternalDiagnosticsInfo.ambientLightIC,
                backcamStatus = deviceTest.deviceInternalDiagnosticsInfo.backCameraIC,
                biometricsStatus = deviceTest.deviceInternalDiagnosticsInfo.biometricsIC,
                bluetoothStatus = deviceTest.deviceInternalDiagnosticsInfo.bluetoothIC,
                frontcamStatus = deviceTest.deviceInternalDiagnosticsInfo.frontCameraIC,
                frontirStatusMaybe = deviceTest.deviceInternalDiagnosticsInfo.frontIRCameraIC,
                irProjectorStatusMaybe = deviceTest.deviceInternalDiagnosticsInfo.frontIRProjectorIC,
                multiTouchStatus = deviceTest.deviceInternalDiagnosticsInfo.multiTouchIC,
                nfcStatus = deviceTest.deviceInternalDiagnosticsInfo.nfcIC,
                telezoomStatus = deviceTest.deviceInternalDiagnosticsInfo.telephotoCameraIC,
                totalSuccessNumber = deviceTest.deviceInternalDiagnosticsInfo.totalSucceededTests ?: 0,
                totalNumberOfTest = deviceTest.deviceInternalDiagnosticsInfo.totalTests ?: 0,
                tristartStatus = deviceTest.deviceInternalDiagnosticsInfo.tristarIC,
                wifiStatus = deviceTest.deviceInternalDiagnosticsInfo.wifiIC,
                ultrawideStatus = deviceTest.deviceInternalDiagnosticsInfo.ultraWideCameraIC,
                GPSStatus = deviceTest.deviceInternalDiagnosticsInfo.gpsIC,
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestInternalDiagnosticInfo?.deviceTestInternalDiagnosticInfos
            ?: throw IllegalArgumentException("Device Test Internal Diagnostic Info creation failed")
}
