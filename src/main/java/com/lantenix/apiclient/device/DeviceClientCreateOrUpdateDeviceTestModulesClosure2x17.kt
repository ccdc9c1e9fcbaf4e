/*
 * Sends one mutation that writes an iOS device test's option flags for the given test id and store
 * id, and returns the rows in the response. Invoking it builds the mutation from deviceOptionsInfo
 * and reads the insertOrUpdateDeviceTestOptionsInfo payload after lanteNixExecute and
 * lanteNixData.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestOptionsInfoMutation
import kotlinx.coroutines.CoroutineScope

/**
 * Creates or updates the options info of an iOS device test.
 */
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x17(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestOptionsInfoMutation.DeviceTestOptionsInfo> {

    /**
     * Throws ClassCastException before any request is sent if deviceTest is not DeviceTest.IOS.
     */
    override suspend fun invoke(scope: CoroutineScope): List<CreateOrUpdateDeviceTestOptionsInfoMutation.DeviceTestOptionsInfo> {
        // Each of the four flags falls back to false when null, so a test with isActivated null
        // and isLanguageEnglish true is sent as false and true.
        val deviceTestOptionsInfos = deviceClient.graphileClient
            .mutation(
                CreateOrUpdateDeviceTestOptionsInfoMutation(
                    testId = testId,
                    storeId = (deviceTest as DeviceTest.IOS).storeId,
                    isActivated = (deviceTest as DeviceTest.IOS).deviceOptionsInfo.isActivated ?: false,
                    isAssistiveTouchEnabled = (deviceTest as DeviceTest.IOS).deviceOptionsInfo.isAssistiveTouchEnabled ?: false,
                    isLanguageEnglish = (deviceTest as DeviceTest.IOS).deviceOptionsInfo.isLanguageEnglish ?: false,
                    isLanguageSpanish = (deviceTest as DeviceTest.IOS).deviceOptionsInfo.isLanguageSpanish ?: false,
                ),
            ).lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateDeviceTestOptionsInfo
            ?.deviceTestOptionsInfos
            ?: throw IllegalArgumentException("Device Test Options Info creation failed")
        // An empty list is returned as is; only a null payload or list throws.
        return deviceTestOptionsInfos
    }
}
