/*
 * Sends one GraphQL mutation carrying the battery fields of an iOS device test, such as health,
 * level, charge count and temperature, tagged with a given test id and store id. It returns the
 * battery-info records from the reply. It is a suspend function object that holds its inputs and
 * keeps no state between calls.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestBatteryInfoMutation
import kotlinx.coroutines.CoroutineScope

// Saves the battery info of an iOS device test.
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x11(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestBatteryInfoMutation.DeviceTestBatteryInfo> {

    override suspend fun invoke(scope: CoroutineScope): List<CreateOrUpdateDeviceTestBatteryInfoMutation.DeviceTestBatteryInfo> {
        // The cast to DeviceTest.IOS is required; other subtypes throw ClassCastException before
        // any request is sent. After it, deviceBatteryStatusInfo is read through the iOS type.
        val call = deviceClient.graphileClient.mutation(
            CreateOrUpdateDeviceTestBatteryInfoMutation(
                testId = testId,
                storeId = (deviceTest as DeviceTest.IOS).storeId,
                batteryHealth = deviceTest.deviceBatteryStatusInfo.batteryHealth,
                batteryLevel = deviceTest.deviceBatteryStatusInfo.batteryLevel,
                lastUpdated = deviceTest.deviceBatteryStatusInfo.lastUpdated,
                chargeTimes = deviceTest.deviceBatteryStatusInfo.chargeTimes,
                status = deviceTest.deviceBatteryStatusInfo.status,
                temperature = deviceTest.deviceBatteryStatusInfo.temperature,
                chargeMode = deviceTest.deviceBatteryStatusInfo.chargeMode
            )
        )
        val testBatteryInfoSnapshot = call.lanteNixExecute()
        // Safe calls turn a missing payload or a missing list into null.
        val batteryInfo =
            testBatteryInfoSnapshot.lanteNixData().insertOrUpdateDeviceTestBatteryInfo?.deviceTestBatteryInfos

        if (batteryInfo != null) {
            return batteryInfo
        } else {
            // An empty list from the server is returned normally; only null reaches this throw.
            throw IllegalArgumentException("Device Test Battery Info creation failed")
        }
    }
}
