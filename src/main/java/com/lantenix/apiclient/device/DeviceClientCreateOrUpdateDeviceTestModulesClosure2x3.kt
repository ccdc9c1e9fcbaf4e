/*
 * Sends the battery status of an Android device test to the server as one GraphQL mutation and
 * returns the battery info records from the response. The object is a suspend function over a
 * CoroutineScope, so a caller can build it first and invoke it later. All inputs are fixed at
 * construction, so each invocation sends the same request.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestBatteryInfoMutation
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the client used for the request, the test id, and the test whose deviceBatteryStatusInfo
 * is copied field by field into the mutation.
 */
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x3(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestBatteryInfoMutation.DeviceTestBatteryInfo> {

    /**
     * The cast to DeviceTest.Android happens while the mutation is built, so other device kinds
     * throw ClassCastException before any request is sent; the later deviceTest reads rely on that
     * smart cast. A null insertOrUpdateDeviceTestBatteryInfo payload ends in
     * IllegalArgumentException instead of a null return.
     */
    override suspend fun invoke(scope: CoroutineScope): List<CreateOrUpdateDeviceTestBatteryInfoMutation.DeviceTestBatteryInfo> =
        deviceClient.graphileClient.mutation(
            CreateOrUpdateDeviceTestBatteryInfoMutation(
                testId = testId,
                storeId = (deviceTest as DeviceTest.Android).storeId,
                batteryHealth = (deviceTest).deviceBatteryStatusInfo.batteryHealth,
                batteryLevel = (deviceTest).deviceBatteryStatusInfo.batteryLevel,
                lastUpdated = (deviceTest).deviceBatteryStatusInfo.lastUpdated,
                chargeTimes = (deviceTest).deviceBatteryStatusInfo.chargeTimes,
                status = (deviceTest).deviceBatteryStatusInfo.status,
                temperature = (deviceTest).deviceBatteryStatusInfo.temperature,
                chargeMode = (deviceTest).deviceBatteryStatusInfo.chargeMode,
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestBatteryInfo?.deviceTestBatteryInfos
            ?: throw IllegalArgumentException("Device Test Battery Info creation failed")
}
