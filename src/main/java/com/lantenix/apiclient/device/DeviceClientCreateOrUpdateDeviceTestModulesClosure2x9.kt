/*
 * Upserts the basic identity and hardware fields of an iOS device test with a single GraphQL
 * mutation through the DeviceClient's graphile client, then returns the stored basic-info records.
 * As a suspend function over CoroutineScope it can be passed wherever such a lambda is expected;
 * the scope argument is ignored.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestBasicInfoMutation
import kotlinx.coroutines.CoroutineScope

// Sends the basic info of an iOS device test.
internal class DeviceClientCreateOrUpdateDeviceTestModulesClosure2x9(
    private val deviceClient: DeviceClient,
    private val testId: Int,
    private val deviceTest: DeviceTest
) : suspend (CoroutineScope) -> List<CreateOrUpdateDeviceTestBasicInfoMutation.DeviceTestBasicInfo> {

    /**
     * Requires deviceTest to be DeviceTest.IOS; any other variant fails at the cast with
     * ClassCastException before the request is built.
     */
    override suspend fun invoke(
        scope: CoroutineScope
    ): List<CreateOrUpdateDeviceTestBasicInfoMutation.DeviceTestBasicInfo> {
        // After the cast, deviceTest is treated as the iOS type for every following argument, and
        // each deviceBasicInfo value is passed through unchanged, so the server receives exactly
        // what the test collected.
        val call = deviceClient.graphileClient.mutation(
            CreateOrUpdateDeviceTestBasicInfoMutation(
                testId = testId,
                storeId = (deviceTest as DeviceTest.IOS).storeId,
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
                memory = deviceTest.deviceBasicInfo.memory,
            )
        )

        // Suspends until the server answers; any failure from lanteNixExecute reaches the caller
        // without being caught here.
        val testBasicInfoSnapshot = call.lanteNixExecute()
        val createdDeviceTestBasicInfo =
            testBasicInfoSnapshot.lanteNixData().insertOrUpdateDeviceTestBasicInfo

        // Throws IllegalArgumentException when either the upsert payload or its record list is
        // null; an empty list is returned unchanged.
        return createdDeviceTestBasicInfo?.deviceTestBasicInfos
            ?: throw IllegalArgumentException("Device Test Basic Info creation failed")
    }
}
