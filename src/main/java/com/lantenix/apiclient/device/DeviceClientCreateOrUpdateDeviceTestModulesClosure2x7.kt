/*
 * Sends the manual diagnostic results of one Android device test as one GraphQL mutation and
 * returns the records reported back. It follows the same build, execute and unwrap path as the
 * external-info closure beside it and keeps no state between calls.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestManualInfoMutation
import kotlinx.coroutines.CoroutineScope

/**
 * Creates or updates the manual diagnostic info of an Android device test.
 */
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x7(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestManualInfoMutation.DeviceTestManualInfo> {

    override suspend fun invoke(scope: CoroutineScope): List<CreateOrUpdateDeviceTestManualInfoMutation.DeviceTestManualInfo> {
        // The cast fails with ClassCastException unless the test is Android, and it smart-casts
        // deviceTest for the reads below. Null counts become 0: for example, totalTests null and
        // totalSucceededTests 5 are sent as 0 and 5. The module values pass through unchanged in
        // constructor order.
        val testManualInfoSnapshot =
            deviceClient.graphileClient.mutation(
                CreateOrUpdateDeviceTestManualInfoMutation(
                    testId,
                    (deviceTest as DeviceTest.Android).storeId,
                    deviceTest.deviceManualDiagnosticsInfo.totalTests ?: 0,
                    deviceTest.deviceManualDiagnosticsInfo.totalSucceededTests ?: 0,
                    deviceTest.deviceManualDiagnosticsInfo.backCamera,
                    deviceTest.deviceManualDiagnosticsInfo.frontCamera,
                    deviceTest.deviceManualDiagnosticsInfo.lcd,
                    deviceTest.deviceManualDiagnosticsInfo.ledFlash,
                    deviceTest.deviceManualDiagnosticsInfo.mic,
                    deviceTest.deviceManualDiagnosticsInfo.speaker,
                    deviceTest.deviceManualDiagnosticsInfo.touchscreen,
                    deviceTest.deviceManualDiagnosticsInfo.vibrator,
                    deviceTest.deviceManualDiagnosticsInfo.wirelessCharging,
                )
            ).lanteNixExecute()

        // This throws IllegalArgumentException when insertOrUpdateDeviceTestManualInfo or its list
        // is null. An empty list is returned as it is.
        return testManualInfoSnapshot.lanteNixData()
            .insertOrUpdateDeviceTestManualInfo?.deviceTestManualInfos
            ?: throw IllegalArgumentException("Device Test Manual Info creation failed")
    }
}
