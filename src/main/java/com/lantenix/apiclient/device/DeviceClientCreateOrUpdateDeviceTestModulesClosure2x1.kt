/*
 * Sends one GraphQL mutation carrying the basic-info fields of an Android device test, tagged with
 * a given test id and the test's store id, and returns the basic-info records from the reply. The
 * class is a suspend function object: it is built with the client, test id and test, then invoked
 * with a coroutine scope, and it keeps no state between calls.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestBasicInfoMutation
import kotlinx.coroutines.CoroutineScope

// Saves the basic info of an Android device test.
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x1(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest,
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestBasicInfoMutation.DeviceTestBasicInfo> {

    /**
     * Builds the mutation, executes it and unwraps the reply, so a caller gets back either a
     * non-null list or an exception.
     */
    override suspend fun invoke(scope: CoroutineScope): List<CreateOrUpdateDeviceTestBasicInfoMutation.DeviceTestBasicInfo> {
        // The cast is a precondition: any DeviceTest that is not DeviceTest.Android throws
        // ClassCastException before a request is made, and the smart cast that follows lets each
        // later line read deviceBasicInfo through the Android type.
        val call = deviceClient.graphileClient.mutation(
            CreateOrUpdateDeviceTestBasicInfoMutation(
                testId = testId,
                storeId = (deviceTest as DeviceTest.Android).storeId,
                availableMemory = deviceTest.deviceBasicInfo.availableMemory,
                bands = deviceTest.deviceBasicInfo.bands,
                brand = deviceTest.deviceBasicInfo.brand,
                buildVersion = deviceTest.deviceBasicInfo.buildVersion,
                carrierLockStatus = deviceTest.deviceBasicInfo.carrierLockStatus,
                carrierLockStatus2 = deviceTest.deviceBasicInfo.carrierLockStatus2,
                color = deviceTest.deviceBasicInfo.color,
                deviceName = deviceTest.deviceBasicInfo.deviceName,
                imei = deviceTest.deviceBasicInfo.imei,
                imei2 = deviceTest.deviceBasicInfo.imei2,
                modelName = deviceTest.deviceBasicInfo.modelName,
                modelNumber = deviceTest.deviceBasicInfo.modelNumber,
                mpn = deviceTest.deviceBasicInfo.mpn,
                osVersion = deviceTest.deviceBasicInfo.osVersion,
                productionDate = deviceTest.deviceBasicInfo.productionDate,
                salesRegion = deviceTest.deviceBasicInfo.salesRegion,
                serialNumber = deviceTest.deviceBasicInfo.serialNumber,
                totalMemory = deviceTest.deviceBasicInfo.totalMemory,
                udid = deviceTest.deviceBasicInfo.udid,
                variant = deviceTest.deviceBasicInfo.variant,
                carrier = deviceTest.deviceBasicInfo.carrier,
                carrier2 = deviceTest.deviceBasicInfo.carrier2,
                carrierLockStatusFromApi = deviceTest.deviceBasicInfo.carrierLockStatusFromApi,
                enclosureColor = deviceTest.deviceBasicInfo.enclosureColor,
                memory = deviceTest.deviceBasicInfo.memory
            )
        )
        // Nothing here catches errors from executing the call, so they propagate out of invoke
        // unchanged.
        val testBasicInfoSnapshot = call.lanteNixExecute()
        // Safe calls on the payload and on its list mean that a missing payload and a missing list
        // both end as null.
        val basicInfo =
            testBasicInfoSnapshot.lanteNixData().insertOrUpdateDeviceTestBasicInfo?.deviceTestBasicInfos

        if (basicInfo != null) {
            return basicInfo
        } else {
            // Only null counts as failure; an empty list from the server passes the check and is
            // returned as it is.
            throw IllegalArgumentException("Device Test Basic Info creation failed")
        }
    }
}
