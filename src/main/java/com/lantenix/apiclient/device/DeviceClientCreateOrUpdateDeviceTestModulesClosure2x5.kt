/*
 * Sends the internal component diagnostics of an Android device test in a single GraphQL mutation
 * and returns the internal diagnostic records from the response. The diagnostics hold one value
 * per chip, such as Wi-Fi, NFC, GPS, Bluetooth and each camera, plus the test totals. The object
 * is a suspend function over a CoroutineScope with all inputs fixed at construction, so nothing is
 * sent until it is invoked. Every field comes from deviceInternalDiagnosticsInfo on the cast test
 * and is passed as a named argument, so the argument order in the call does not matter.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestInternalDiagnosticInfoMutation
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor lists deviceTest before testId, the reverse of the battery and account lock
 * classes. Because the two types differ, a positional call written in the other order fails to
 * compile instead of sending wrong data. Only totalSucceededTests and totalTests get a default.
 * Every value whose name ends in IC is passed through as it stands, so adding a chip means adding
 * both the mutation argument and the matching read here.
 */
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x5(
    private val deviceClient: DeviceClient,
    private val deviceTest: DeviceTest,
    private val testId: Int,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestInternalDiagnosticInfoMutation.DeviceTestInternalDiagnosticInfo> {

    /**
     * Non-Android tests fail the cast with ClassCastException before any request. Missing totals
     * are sent as 0 rather than null: a report with totalTests null and totalSucceededTests 3 goes
     * out as 0 of 3. A missing insertOrUpdateDeviceTestInternalDiagnosticInfo payload
     * throws IllegalArgumentException.
     */
    override suspend fun invoke(scope: CoroutineScope): List<CreateOrUpdateDeviceTestInternalDiagnosticInfoMutation.DeviceTestInternalDiagnosticInfo> =
        deviceClient.graphileClient.mutation(
            CreateOrUpdateDeviceTestInternalDiagnosticInfoMutation(
                testId = testId,
                storeId = (deviceTest as DeviceTest.Android).storeId,
                accelGyroIC = deviceTest.deviceInternalDiagnosticsInfo.accelGyroIC,
                ambientLightIC = deviceTest.deviceInternalDiagnosticsInfo.ambientLightIC,
                backCameraIC = deviceTest.deviceInternalDiagnosticsInfo.backCameraIC,
                biometricsIC = deviceTest.deviceInternalDiagnosticsInfo.biometricsIC,
                bluetoothIC = deviceTest.deviceInternalDiagnosticsInfo.bluetoothIC,
                frontCameraIC = deviceTest.deviceInternalDiagnosticsInfo.frontCameraIC,
                frontIRCameraIC = deviceTest.deviceInternalDiagnosticsInfo.frontIRCameraIC,
                frontIRProjectorIC = deviceTest.deviceInternalDiagnosticsInfo.frontIRProjectorIC,
                multiTouchIC = deviceTest.deviceInternalDiagnosticsInfo.multiTouchIC,
                nfcIC = deviceTest.deviceInternalDiagnosticsInfo.nfcIC,
                telephotoCameraIC = deviceTest.deviceInternalDiagnosticsInfo.telephotoCameraIC,
                totalSucceededTests = deviceTest.deviceInternalDiagnosticsInfo.totalSucceededTests ?: 0,
                totalTests = deviceTest.deviceInternalDiagnosticsInfo.totalTests ?: 0,
                tristarIC = deviceTest.deviceInternalDiagnosticsInfo.tristarIC,
                wifiIC = deviceTest.deviceInternalDiagnosticsInfo.wifiIC,
                ultraWideCameraIC = deviceTest.deviceInternalDiagnosticsInfo.ultraWideCameraIC,
                gpsIC = deviceTest.deviceInternalDiagnosticsInfo.gpsIC,
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestInternalDiagnosticInfo?.deviceTestInternalDiagnosticInfos
            ?: throw IllegalArgumentException("Device Test Internal Diagnostic Info creation failed")
}
