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
     * the request is made. Model names differ from the mutation arguments and must be kept paired
     * by hand: dataWipe goes to wipeData, rooted to isRooted, simCard and simCard2 to
     * simCardReader1 and simCardReader2, and simTray and simTray2 to simTray1 and simTray2. A null
     * payload or null list throws IllegalArgumentException, while an empty list is returned
     * unchanged.
     */
    override suspend fun invoke(
        scope: CoroutineScope
    ): List<CreateOrUpdateDeviceTestStatusInfoMutation.DeviceTestStatusInfo> =
        deviceClient.graphileClient
            .mutation(
                CreateOrUpdateDeviceTestStatusInfoMutation(
                    deviceTestId = testId,
                    storeId = (deviceTest as DeviceTest.Android).storeId,
                    activationState = (deviceTest as DeviceTest.Android).deviceStatusInfo.activationState,
                    wipeData = (deviceTest as DeviceTest.Android).deviceStatusInfo.dataWipe,
                    deviceMode = (deviceTest as DeviceTest.Android).deviceStatusInfo.deviceMode,
                    isRooted = (deviceTest as DeviceTest.Android).deviceStatusInfo.rooted,
                    simCardReader1 = (deviceTest as DeviceTest.Android).deviceStatusInfo.simCard,
                    simCardReader2 = (deviceTest as DeviceTest.Android).deviceStatusInfo.simCard2,
                    simTray1 = (deviceTest as DeviceTest.Android).deviceStatusInfo.simTray,
                    simTray2 = (deviceTest as DeviceTest.Android).deviceStatusInfo.simTray2,
                ),
            )
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceTestStatusInfo
            ?.deviceTestStatusInfos
            ?: throw java.lang.IllegalArgumentException("Device Test Status Info creation failed")
}
