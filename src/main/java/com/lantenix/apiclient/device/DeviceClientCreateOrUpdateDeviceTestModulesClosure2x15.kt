/*
 * Sends one mutation that writes an iOS device test's manual diagnostics results under the given
 * test id and the test's store id, and returns the rows in the response. The class is itself a
 * suspending function of a CoroutineScope: the constructor fixes the client, test id and test, and
 * invoking it builds the mutation, runs it through lanteNixExecute and lanteNixData, and reads the
 * insertOrUpdateDeviceTestManualInfo payload.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestManualInfoMutation
import kotlinx.coroutines.CoroutineScope

/**
 * Creates or updates the manual diagnostics info of an iOS device test.
 */
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x15(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestManualInfoMutation.DeviceTestManualInfo> {

    /**
     * Requires deviceTest to be DeviceTest.IOS: every argument is read through a cast, so any
     * other subtype throws ClassCastException while the mutation is being built, before any
     * request is sent.
     */
    override suspend fun invoke(scope: CoroutineScope): List<CreateOrUpdateDeviceTestManualInfoMutation.DeviceTestManualInfo> {
        // Only the two counts get a fallback of 0, so a test with totalTests null and
        // totalSucceededTests 3 is sent as 0 and 3; the per-component values are passed on exactly
        // as stored.
        val deviceTestManualInfos = deviceClient.graphileClient
            .mutation(
                CreateOrUpdateDeviceTestManualInfoMutation(
                    testId = testId,
                    storeId = (deviceTest as DeviceTest.IOS).storeId,
                    totalTests = (deviceTest as DeviceTest.IOS).deviceManualDiagnosticsInfo.totalTests ?: 0,
                    totalSucceededTests = (deviceTest as DeviceTest.IOS).deviceManualDiagnosticsInfo.totalSucceededTests ?: 0,
                    backCamera = (deviceTest as DeviceTest.IOS).deviceManualDiagnosticsInfo.backCamera,
                    frontCamera = (deviceTest as DeviceTest.IOS).deviceManualDiagnosticsInfo.frontCamera,
                    lcd = (deviceTest as DeviceTest.IOS).deviceManualDiagnosticsInfo.lcd,
                    ledFlash = (deviceTest as DeviceTest.IOS).deviceManualDiagnosticsInfo.ledFlash,
                    mic = (deviceTest as DeviceTest.IOS).deviceManualDiagnosticsInfo.mic,
                    speaker = (deviceTest as DeviceTest.IOS).deviceManualDiagnosticsInfo.speaker,
                    touchscreen = (deviceTest as DeviceTest.IOS).deviceManualDiagnosticsInfo.touchscreen,
                    vibrator = (deviceTest as DeviceTest.IOS).deviceManualDiagnosticsInfo.vibrator,
                    wirelessCharging = (deviceTest as DeviceTest.IOS).deviceManualDiagnosticsInfo.wirelessCharging,
                ),
            ).lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceTestManualInfo
            ?.deviceTestManualInfos
            ?: throw IllegalArgumentException("Device Test Manual Info creation failed")
        // Only a null payload or a null list reaches the throw above; an empty list is returned as
        // is, so callers must accept zero rows as a valid result.
        return deviceTestManualInfos
    }
}
