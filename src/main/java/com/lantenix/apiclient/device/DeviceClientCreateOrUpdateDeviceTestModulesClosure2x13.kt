/*
 * Copies the internal diagnostics of an iOS device test, one value per component, into a mutation
 * keyed by testId and storeId. It runs that mutation through the device client's graphileClient
 * and returns the list from the response. Values are read into locals first and then passed by
 * name, so the argument order in the constructor call need not match the order of the locals.
 * Missing total counters are sent as zero, while each component value is passed through unchanged.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestInternalDiagnosticInfoMutation
import kotlinx.coroutines.CoroutineScope

// Sends the internal diagnostics info of an iOS device test and returns the stored entries.
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x13(
    private val deviceClient: DeviceClient,
    private val deviceTest: DeviceTest,
    private val testId: Int
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestInternalDiagnosticInfoMutation.DeviceTestInternalDiagnosticInfo> {

    override suspend fun invoke(
        scope: CoroutineScope
    ): List<CreateOrUpdateDeviceTestInternalDiagnosticInfoMutation.DeviceTestInternalDiagnosticInfo> {

        // The cast requires deviceTest to be DeviceTest.IOS; any other subtype throws
        // ClassCastException here, before any other value is read or any request is built.
        val storeId = (deviceTest as DeviceTest.IOS).storeId

        // A null counter becomes 0, so with totalTests null and totalSucceededTests 12 the
        // mutation carries 0 and 12, and a missing count cannot be told apart from a reported zero
        // in the request.
        val totalTests = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.totalTests ?: 0
        val totalSucceededTests =
            (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.totalSucceededTests ?: 0

        // Component values are forwarded as read, with no default, so whatever the diagnostics
        // object holds for each one reaches the mutation.
        val accelGyroIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.accelGyroIC
        val ambientLightIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.ambientLightIC
        val backCameraIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.backCameraIC
        val biometricsIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.biometricsIC
        val bluetoothIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.bluetoothIC
        val frontCameraIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.frontCameraIC
        val frontIRCameraIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.frontIRCameraIC
        val frontIRProjectorIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.frontIRProjectorIC
        val multiTouchIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.multiTouchIC
        val nfcIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.nfcIC
        val ultraWideCameraIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.ultraWideCameraIC
        val telephotoCameraIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.telephotoCameraIC
        val tristarIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.tristarIC
        val wifiIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.wifiIC
        val gpsIC = (deviceTest as DeviceTest.IOS).deviceInternalDiagnosticsInfo.gpsIC

        val call = CreateOrUpdateDeviceTestInternalDiagnosticInfoMutation(
            testId = testId,
            storeId = storeId,
            accelGyroIC = accelGyroIC,
            ambientLightIC = ambientLightIC,
            backCameraIC = backCameraIC,
            biometricsIC = biometricsIC,
            bluetoothIC = bluetoothIC,
            frontCameraIC = frontCameraIC,
            frontIRCameraIC = frontIRCameraIC,
            frontIRProjectorIC = frontIRProjectorIC,
            multiTouchIC = multiTouchIC,
            nfcIC = nfcIC,
            telephotoCameraIC = telephotoCameraIC,
            totalSucceededTests = totalSucceededTests,
            totalTests = totalTests,
            tristarIC = tristarIC,
            wifiIC = wifiIC,
            ultraWideCameraIC = ultraWideCameraIC,
            gpsIC = gpsIC
        ).let { deviceClient.graphileClient.mutation(it) }

        val testInternalDiagnosticInfoSnapshot = call.lanteNixExecute()
        // Throws IllegalArgumentException when the payload or its list is null; an empty list
        // counts as success and is returned.
        return testInternalDiagnosticInfoSnapshot.lanteNixData()
            .insertOrUpdateDeviceTestInternalDiagnosticInfo?.deviceTestInternalDiagnosticInfos
            ?: throw IllegalArgumentException("Device Test Internal Diagnostic Info creation failed")
    }
}
