/*
 * Writes the top-level device test record to the server and then saves its modules under the id
 * the server returns. An id of 0 selects a create mutation, and any other id selects an update.
 * The module save runs only after the record call finishes, because it needs the server id. The
 * resulting id, or null, is returned to the caller.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.service.graphql.CreateDeviceTestMutation
import com.lantenix.service.graphql.UpdateDeviceTestMutation
import kotlinx.coroutines.CoroutineScope

// Creates the device test (or updates it when it already has an id), then saves its modules.
internal class DeviceClientCreateOrUpdateDeviceTestResultClosure(
    private val deviceTest: DeviceTest,
    private val deviceClient: DeviceClient,
) : suspend (CoroutineScope) -> Int? {

    override suspend fun invoke(scope: CoroutineScope): Int? {
        var testId: Int? = null

        // An id of 0 marks a test with no server record yet. In that case uuid and storeId are
        // sent, which the update branch does not send.
        if (deviceTest.id == 0) {
            val call = deviceClient.graphileClient.mutation(
                CreateDeviceTestMutation(
                    uuid = deviceTest.uuid,
                    storeId = deviceTest.storeId,
                    deviceType = deviceTest.deviceType.toGraphQl(),
                    testType = deviceTest.testType.toGraphQl(),
                    totalEmptyKeys = deviceTest.totalEmptyKeys,
                    totalIssuesFound = deviceTest.totalIssuesFound
                ),
            )
            val testSnapshot = call.lanteNixExecute()
            testId =
                testSnapshot.lanteNixData().createDeviceTest?.deviceTest?.id
        } else {
            // An update keeps the existing id and resends only the counts and the types. For
            // example, id 42 updates record 42.
            val call = deviceClient.graphileClient.mutation(
                UpdateDeviceTestMutation(
                    id = deviceTest.id,
                    totalEmptyKeys = deviceTest.totalEmptyKeys,
                    totalIssuesFound = deviceTest.totalIssuesFound,
                    testType = deviceTest.testType.toGraphQl(),
                    deviceType = deviceTest.deviceType.toGraphQl()
                )
            )
            val testSnapshot = call.lanteNixExecute()
            testId =
                testSnapshot.lanteNixData().updateDeviceTest?.deviceTest?.id
        }

        // If the reply gave no id, the modules are skipped and null is returned. Otherwise they
        // are saved under the returned id, so a create returning 57 stores them under 57, not
        // under 0.
        testId?.let {
            deviceClient.createOrUpdateDeviceTestModules(it, deviceTest)
        }

        return testId
    }
}
