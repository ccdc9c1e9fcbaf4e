/*
 * Sends the external diagnostic results of one Android device test to the server as a single
 * GraphQL mutation and returns the records the server reports back. The class is a suspend
 * function object that takes a CoroutineScope, so an instance fits wherever a suspend
 * CoroutineScope.() -> T block is accepted. All its inputs come from the constructor, and it keeps
 * no state between calls. Each call reads the test's fields, builds the mutation, passes it to
 * deviceClient.graphileClient.mutation, runs lanteNixExecute on that, and then unwraps the result
 * with lanteNixData.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestExternalDiagnosticInfoMutation
import kotlinx.coroutines.CoroutineScope

/**
 * Creates or updates the external diagnostic info of an Android device test.
 */
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x6(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestExternalDiagnosticInfoMutation.DeviceTestExternalDiagnosticInfo> {

    /**
     * Each call builds and sends a new mutation, so invoking the same instance twice sends the
     * same data twice.
     */
    override suspend fun invoke(
        scope: CoroutineScope,
    ): List<CreateOrUpdateDeviceTestExternalDiagnosticInfoMutation.DeviceTestExternalDiagnosticInfo> {

        // The cast throws ClassCastException for any non-Android DeviceTest. Once it succeeds,
        // deviceTest is smart-cast, which is why the lines below can read
        // deviceExternalDiagnosticsInfo without casting again. Only the two counts get a default:
        // a null totalTests or totalSucceededTests is sent as 0, while each module result is
        // passed as it is, null included. The arguments are positional, so their order must match
        // the mutation's constructor.
        val testExternalDiagnosticInfoSnapshot =
            deviceClient.graphileClient.mutation(
                CreateOrUpdateDeviceTestExternalDiagnosticInfoMutation(
                    testId,
                    (deviceTest as DeviceTest.Android).storeId,
                    deviceTest.deviceExternalDiagnosticsInfo.totalTests ?: 0,
                    deviceTest.deviceExternalDiagnosticsInfo.totalSucceededTests ?: 0,
                    deviceTest.deviceExternalDiagnosticsInfo.accelGyro,
                    deviceTest.deviceExternalDiagnosticsInfo.actionButton,
                    deviceTest.deviceExternalDiagnosticsInfo.audioJack,
                    deviceTest.deviceExternalDiagnosticsInfo.faceId,
                    deviceTest.deviceExternalDiagnosticsInfo.faceUnlock,
                    deviceTest.deviceExternalDiagnosticsInfo.fingerprint,
                    deviceTest.deviceExternalDiagnosticsInfo.hallEffect,
                    deviceTest.deviceExternalDiagnosticsInfo.homeButton,
                    deviceTest.deviceExternalDiagnosticsInfo.lateralButton,
                    deviceTest.deviceExternalDiagnosticsInfo.mic,
                    deviceTest.deviceExternalDiagnosticsInfo.powerButton,
                    deviceTest.deviceExternalDiagnosticsInfo.proximity,
                    deviceTest.deviceExternalDiagnosticsInfo.ringerOff,
                    deviceTest.deviceExternalDiagnosticsInfo.ringerOn,
                    deviceTest.deviceExternalDiagnosticsInfo.touchId,
                    deviceTest.deviceExternalDiagnosticsInfo.touchscreen,
                    deviceTest.deviceExternalDiagnosticsInfo.volumeDown,
                    deviceTest.deviceExternalDiagnosticsInfo.volumeUp,
                    deviceTest.deviceExternalDiagnosticsInfo.buttonEvent,
                    deviceTest.deviceExternalDiagnosticsInfo.buttonValue,
                    deviceTest.deviceExternalDiagnosticsInfo.faceIdDescription,
                    deviceTest.deviceExternalDiagnosticsInfo.other,
                    deviceTest.deviceExternalDiagnosticsInfo.otherDescription,
                    deviceTest.deviceExternalDiagnosticsInfo.wirelessCharge,
                    deviceTest.deviceExternalDiagnosticsInfo.gps,
                    deviceTest.deviceExternalDiagnosticsInfo.captureButton,
                )
            ).lanteNixExecute()

        // This throws IllegalArgumentException when insertOrUpdateDeviceTestExternalDiagnosticInfo
        // or its list is null. An empty list counts as success and is returned unchanged.
        return testExternalDiagnosticInfoSnapshot.lanteNixData()
            .insertOrUpdateDeviceTestExternalDiagnosticInfo?.deviceTestExternalDiagnosticInfos
            ?: throw IllegalArgumentException("Device Test External Diagnostic Info creation failed")
    }
}
