package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestStatusInfoMutation
import kotlinx.coroutines.CoroutineScope

/**
 * Creates or updates the status info of an Android device test.
 */
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x2(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestStatusInfoMutation.DeviceTestStatusInfo> {

    /**
     * deviceTest must be DeviceTest.Android, or the first cast throws ClassCastException before
     * the request is made. A null
     * payload or null list throws IllegalArgumentException, while an empty list is returned
     * unchanged.
     */
    override suspend fun invoke(
        scope: CoroutineScope
    ): List<CreateOrUpdateDeviceTestStatusInfoMutation.DeviceTestStatusInfo> =
        deviceClient.graphileClient
            .mutation(
                CreateOrUpdateDeviceTestStatusInfoMutation(
                    testId = testId,
                    storeId = (deviceTest as DeviceTest.Android).storeId,
                    activationState = (deviceTest as DeviceTest.Android).deviceStatusInfo.activationState,
                    dataWipe = (deviceTest as DeviceTest.Android).deviceStatusInfo.dataWipe,
                    deviceMode = (deviceTest as DeviceTest.Android).deviceStatusInfo.deviceMode,
                    rooted = (deviceTest as DeviceTest.Android).deviceStatusInfo.rooted,
                    simCard = (deviceTest as DeviceTest.Android).deviceStatusInfo.simCard,
                    simCard2 = (deviceTest as DeviceTest.Android).deviceStatusInfo.simCard2,
                    simTray = (deviceTest as DeviceTest.Android).deviceStatusInfo.simTray,
                    simTray2 = (deviceTest as DeviceTest.Android).deviceStatusInfo.simTray2,
                ),
            )
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceTestStatusInfo
            ?.deviceTestStatusInfos
            ?: throw java.lang.IllegalArgumentException("Device Test Status Info creation failed")
}
