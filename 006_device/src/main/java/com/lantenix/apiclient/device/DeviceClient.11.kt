package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceBasicInfo
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.GetDeviceTestQuery
import com.lantenix.service.graphql.GetLastDeviceTestIdQuery
import com.lantenix.service.graphql.GetLastDeviceTestQuery
import com.lantenix.service.graphql.UpdateDeviceIdManualFormMutation
import com.lantenix.service.graphql.UpdateDeviceTestImeiMutation
import kotlinx.coroutines.coroutineScope

// Suspending calls that fetch and update device tests through the GraphQL client.
class DeviceClient {

    suspend fun getLastDeviceTest(checkinId: Int): DeviceTest? {
        val querySnapshot = graphileClient.query(GetLastDeviceTestQuery(checkinId)).lanteNixExecute()
        // Maps every node before taking the first, so a first node without a test gives null even
        // when later nodes have one.
        return querySnapshot.lanteNixData().checkinTestRelationships?.nodes?.map {
            it.test?.deviceTestFragment?.toDeviceTest()
        }?.firstOrNull()
    }

    suspend fun getLastDeviceTestId(checkinId: Int): Int? {
        val querySnapshot = graphileClient.query(GetLastDeviceTestIdQuery(checkinId)).lanteNixExecute()
        // Only the first relationship node is read; an empty or missing list gives null.
        return querySnapshot.lanteNixData().checkinTestRelationships?.nodes?.firstOrNull()?.test?.id
    }

    suspend fun updateAutomaticDeviceImei(testId: Int, imei: String): DeviceBasicInfo? {
        val mutationSnapshot = graphileClient.mutation(UpdateDeviceTestImeiMutation(testId, imei)).lanteNixExecute()
        // Both !! assertions throw NullPointerException when the mutation returns no payload, so
        // this never actually returns null despite the nullable type.
        return mutationSnapshot.lanteNixData().updateDeviceTestBasicInfo!!
            .deviceTestBasicInfo!!.deviceTestBasicInfoFragment.toDeviceBasicInfo()
    }

    suspend fun getDeviceTest(id: Int): DeviceTest? {
        val querySnapshot = graphileClient.query(GetDeviceTestQuery(id)).lanteNixExecute()
        return querySnapshot.lanteNixData().deviceTest?.deviceTestFragment?.toDeviceTest()
    }

    suspend fun updateManualDeviceSerialNumber(testId: Int, deviceId: String) {
        val mutationSnapshot = graphileClient.mutation(UpdateDeviceIdManualFormMutation(testId, deviceId)).lanteNixExecute()
        // The data call runs only for its checks on the response; its result is discarded.
        mutationSnapshot.lanteNixData()
    }

    suspend fun createOrUpdateDeviceTestModules(testId: Int, deviceTest: DeviceTest) {
        try {
            // Any Exception thrown inside the scope, including a failure in a child coroutine, is
            // printed and swallowed, so callers get no signal that saving the modules failed.
            coroutineScope(DeviceClientCreateOrUpdateDeviceTestModulesClosure2(deviceTest, this, testId))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Returns null when saving the test fails.
    suspend fun createOrUpdateDeviceTest(deviceTest: DeviceTest): Int? {
        return try {
            coroutineScope(DeviceClientCreateOrUpdateDeviceTestResultClosure(deviceTest, this))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
