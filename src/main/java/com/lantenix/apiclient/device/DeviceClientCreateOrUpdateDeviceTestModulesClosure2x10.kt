/*
 * Sends one GraphQL mutation carrying the status-info fields of an iOS device test, such as SIM
 * and root state, tagged with a given test id and store id. It returns the status-info records
 * from the reply. Like the other module closures, it is a suspend function object that holds its
 * inputs and keeps no state between calls.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestStatusInfoMutation
import kotlinx.coroutines.CoroutineScope

// Saves the status info of an iOS device test.
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x10(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestStatusInfoMutation.DeviceTestStatusInfo> {

    override suspend fun invoke(scope: CoroutineScope): List<CreateOrUpdateDeviceTestStatusInfoMutation.DeviceTestStatusInfo> {
        // Casting to DeviceTest.IOS throws ClassCastException for any other subtype before a
        // request is sent. After the cast, deviceStatusInfo is read through the iOS type.
        val call = deviceClient.graphileClient.mutation(
            CreateOrUpdateDeviceTestStatusInfoMutation(
                testId = testId,
                storeId = (deviceTest as DeviceTest.IOS).storeId,
                activationState = deviceTest.deviceStatusInfo.activationState,
                dataWipe = deviceTest.deviceStatusInfo.dataWipe,
                deviceMode = deviceTest.deviceStatusInfo.deviceMode,
                rooted = deviceTest.deviceStatusInfo.rooted,
                simCard = deviceTest.deviceStatusInfo.simCard,
                simCard2 = deviceTest.deviceStatusInfo.simCard2,
                simTray = deviceTest.deviceStatusInfo.simTray,
                simTray2 = deviceTest.deviceStatusInfo.simTray2
            )
        )
        val testStatusInfoSnapshot = call.lanteNixExecute()
        // A reply without the payload or without its list gives null here.
        val statusInfo =
            testStatusInfoSnapshot.lanteNixData().insertOrUpdateDeviceTestStatusInfo?.deviceTestStatusInfos

        if (statusInfo != null) {
            return statusInfo
        } else {
            // An empty list is not treated as failure; only null is.
            throw IllegalArgumentException("Device Test Status Info creation failed")
        }
    }
}
