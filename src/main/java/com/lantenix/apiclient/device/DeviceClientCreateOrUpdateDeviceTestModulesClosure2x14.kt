/*
 * Forwards the external diagnostics of an iOS device test, such as button, sensor and biometric
 * results plus free-text descriptions, into a single mutation keyed by testId and storeId. It runs
 * that mutation through the device client's graphileClient and returns the list carried in the
 * response. Only the two total counters get a default; every other field is copied straight from
 * deviceExternalDiagnosticsInfo. Like the internal-diagnostics class, an instance is a suspending
 * function of a CoroutineScope and sends one request per invocation.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestExternalDiagnosticInfoMutation
import kotlinx.coroutines.CoroutineScope

// Sends the external diagnostics info of an iOS device test and returns the stored entries.
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x14(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestExternalDiagnosticInfoMutation.DeviceTestExternalDiagnosticInfo> {

    /**
     * Fields are read from deviceTest when invoke runs, not when the instance is built, so the
     * request reflects the object's contents at call time.
     */
    override suspend fun invoke(
        scope: CoroutineScope
    ): List<CreateOrUpdateDeviceTestExternalDiagnosticInfoMutation.DeviceTestExternalDiagnosticInfo> {
        // totalTests is read before the call and defaults to 0 when null, and totalSucceededTests
        // gets the same default inline. A test whose counts are null and 7 is therefore sent as 0
        // and 7.
        val totalTests = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.totalTests ?: 0

        // Each argument repeats the cast to DeviceTest.IOS, so a deviceTest of another subtype
        // fails with ClassCastException at the first cast, before the mutation object exists.
        val call = CreateOrUpdateDeviceTestExternalDiagnosticInfoMutation(
            testId = testId,
            storeId = (deviceTest as DeviceTest.IOS).storeId,
            totalTests = totalTests,
            totalSucceededTests = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.totalSucceededTests
                ?: 0,
            accelGyro = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.accelGyro,
            actionButton = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.actionButton,
            audioJack = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.audioJack,
            faceId = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.faceId,
            faceUnlock = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.faceUnlock,
            fingerprint = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.fingerprint,
            hallEffect = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.hallEffect,
            homeButton = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.homeButton,
            lateralButton = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.lateralButton,
            mic = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.mic,
            powerButton = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.powerButton,
            proximity = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.proximity,
            ringerOff = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.ringerOff,
            ringerOn = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.ringerOn,
            touchId = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.touchId,
            touchscreen = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.touchscreen,
            volumeDown = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.volumeDown,
            volumeUp = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.volumeUp,
            buttonEvent = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.buttonEvent,
            buttonValue = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.buttonValue,
            faceIdDescription = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.faceIdDescription,
            other = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.other,
            otherDescription = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.otherDescription,
            wirelessCharge = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.wirelessCharge,
            gps = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.gps,
            captureButton = (deviceTest as DeviceTest.IOS).deviceExternalDiagnosticsInfo.captureButton
        ).let { deviceClient.graphileClient.mutation(it) }
        val testExternalDiagnosticInfoSnapshot = call.lanteNixExecute()

        // A null payload or a null list raises IllegalArgumentException carrying the
        // external-diagnostics message. An empty list is returned as is, so callers must check for
        // no entries themselves.
        return testExternalDiagnosticInfoSnapshot.lanteNixData()
            .insertOrUpdateDeviceTestExternalDiagnosticInfo?.deviceTestExternalDiagnosticInfos
            ?: throw IllegalArgumentException("Device Test External Diagnostic Info creation failed")
    }
}
