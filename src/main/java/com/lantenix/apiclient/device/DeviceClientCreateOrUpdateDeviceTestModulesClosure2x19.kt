/*
 * Sends one GraphQL mutation that writes a manual-entry device test's form fields under the given
 * test id, and returns the rows the server reports back. The class is a suspending function
 * object: the caller supplies the DeviceClient, test and id, then invokes it with a coroutine
 * scope, which is ignored. The mutation result passes through lanteNixExecute and lanteNixData
 * before the payload is unwrapped.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestManualFormMutation
import kotlinx.coroutines.CoroutineScope

/**
 * Creates or updates the manual form of a device test.
 */
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x19(
    private val deviceClient: DeviceClient,
    private val deviceTest: DeviceTest,
    private val testId: Int,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestManualFormMutation.DeviceTestManualForm> {

    /**
     * deviceTest must be DeviceTest.Manual, or the first cast throws ClassCastException before any
     * request. A null deviceId is sent as an empty string, while other nullable fields pass
     * through unchanged. A null payload or list throws IllegalArgumentException; an empty list is
     * returned as is.
     */
    override suspend fun invoke(
        scope: CoroutineScope
    ): List<CreateOrUpdateDeviceTestManualFormMutation.DeviceTestManualForm> =
        deviceClient.graphileClient
            .mutation(
                CreateOrUpdateDeviceTestManualFormMutation(
                    deviceTestId = testId,
                    storeId = (deviceTest as DeviceTest.Manual).storeId,
                    deviceId = (deviceTest as DeviceTest.Manual).deviceId ?: "",
                    comments = (deviceTest as DeviceTest.Manual).comments,
                    deviceBatteryRange = (deviceTest as DeviceTest.Manual).deviceBatteryRange,
                    deviceBrand = (deviceTest as DeviceTest.Manual).deviceBrand,
                    deviceColor = (deviceTest as DeviceTest.Manual).deviceColor,
                    deviceIssues = (deviceTest as DeviceTest.Manual).deviceIssues,
                    deviceModel = (deviceTest as DeviceTest.Manual).deviceModel,
                    devicePhoneCarrier = (deviceTest as DeviceTest.Manual).devicePhoneCarrier,
                    deviceDescription = (deviceTest as DeviceTest.Manual).deviceDescription,
                ),
            )
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceTestManualForm
            ?.deviceTestManualForms
            ?: throw java.lang.IllegalArgumentException("Device Test Manual Form creation failed")
}
