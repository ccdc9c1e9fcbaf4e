/*
 * Sends one mutation that writes the parts verification details of an iOS device test, for the
 * given test id and the test's store id, and returns the rows in the response. The class is a
 * suspending function of a CoroutineScope: the constructor fixes the client, test id and test, and
 * invoking it builds the mutation from devicePartsVerificationInfo, runs it through
 * lanteNixExecute and lanteNixData, and reads the insertOrUpdateDeviceTestPartsVerificationInfo
 * payload. It follows the same call shape as the manual info and options info writers, differing
 * only in the fields it copies.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestPartsVerificationInfoMutation
import kotlinx.coroutines.CoroutineScope

/**
 * Creates or updates the parts verification info of an iOS device test.
 */
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x16(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestPartsVerificationInfoMutation.DeviceTestPartsVerificationInfo> {

    /**
     * Every argument comes through a cast to DeviceTest.IOS, so a test of another subtype throws
     * ClassCastException while the mutation is being built, and nothing reaches the server.
     */
    override suspend fun invoke(scope: CoroutineScope): List<CreateOrUpdateDeviceTestPartsVerificationInfoMutation.DeviceTestPartsVerificationInfo> {
        // For each of the five parts (back camera, battery, finger print, front camera, screen)
        // three values are copied: the part value, its factory serial number and its serial
        // number; unlike the manual info and options writers, none of them gets a default, so each
        // is sent exactly as stored on the test.
        val deviceTestPartsVerificationInfos = deviceClient.graphileClient
            .mutation(
                CreateOrUpdateDeviceTestPartsVerificationInfoMutation(
                    testId = testId,
                    storeId = (deviceTest as DeviceTest.IOS).storeId,
                    backCamera = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.backCamera,
                    backCameraFactorySerialNumber = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.backCameraFactorySerialNumber,
                    backCameraSerialNumber = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.backCameraSerialNumber,
                    battery = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.battery,
                    batteryFactorySerialNumber = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.batteryFactorySerialNumber,
                    batterySerialNumber = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.batterySerialNumber,
                    fingerPrint = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.fingerPrint,
                    fingerPrintFactorySerialNumber = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.fingerPrintFactorySerialNumber,
                    fingerPrintSerialNumber = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.fingerPrintSerialNumber,
                    frontCamera = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.frontCamera,
                    frontCameraFactorySerialNumber = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.frontCameraFactorySerialNumber,
                    frontCameraSerialNumber = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.frontCameraSerialNumber,
                    screen = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.screen,
                    screenFactorySerialNumber = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.screenFactorySerialNumber,
                    screenSerialNumber = (deviceTest as DeviceTest.IOS).devicePartsVerificationInfo.screenSerialNumber,
                ),
            ).lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceTestPartsVerificationInfo
            ?.deviceTestPartsVerificationInfos
            ?: throw IllegalArgumentException("Device Test Parts Verification Info creation failed")
        // A missing payload or list ends in IllegalArgumentException with the message above; a
        // non-null list, even an empty one, is returned unchanged.
        return deviceTestPartsVerificationInfos
    }
}
