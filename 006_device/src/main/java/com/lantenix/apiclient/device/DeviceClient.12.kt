package com.lantenix.apiclient.device

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.device.DeviceTestRating
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestAccountLocksInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestBasicInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestBatteryInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestExternalDiagnosticInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestInternalDiagnosticInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestRatingMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestStatusInfoBulkMutation
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestsBulkMutation

// Suspending calls that create or update device test ratings and bulk
// device test data through the GraphQL client.
class DeviceClient() {

    suspend fun createOrUpdateTestRating(deviceTestRating: DeviceTestRating): DeviceTestRating? {
        // A missing isGood is sent as false and missing comments as an empty string, so a partial
        // rating overwrites stored values with these defaults rather than leaving them unchanged.
        val call = getGraphileClient().mutation(
            CreateOrUpdateDeviceTestRatingMutation(
                testId = deviceTestRating.testId,
                storeId = deviceTestRating.storeId,
                isGood = deviceTestRating.isGood ?: false,
                comments = deviceTestRating.comments ?: "",
            )
        )
        // A failing request surfaces from lanteNixExecute or lanteNixData, so the rating is only
        // mapped when the call has returned data.
        val snapshot = call.lanteNixExecute()
        // The server's rating list can be empty or missing; only the first entry is mapped, and
        // any null along the chain makes the result null instead of throwing.
        return snapshot.lanteNixData().
        insertOrUpdateDeviceTestRating?.deviceTestRatings?.firstOrNull()?.deviceTestRatingFragment?.
        toDeviceTestRating()
    }

    /**
     * The bulk methods return nothing. The result field is read only so that lanteNixData and
     * lanteNixExecute run, letting their failures reach the caller. The payload string is passed
     * through unchecked.
     */
    suspend fun createOrUpdateDeviceTestsBulk(data: String) {
        getGraphileClient().mutation(
            CreateOrUpdateDeviceTestsBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestsBulk
    }

    /**
     * Same contract as createOrUpdateDeviceTestsBulk; this and the following methods differ only
     * in the mutation sent.
     */
    suspend fun createOrUpdateDeviceTestBasicInfoBulk(data: String) {
        getGraphileClient().mutation(
            CreateOrUpdateDeviceTestBasicInfoBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestBasicInfoBulk
    }

    suspend fun createOrUpdateDeviceTestStatusInfoBulk(data: String) {
        getGraphileClient().mutation(
            CreateOrUpdateDeviceTestStatusInfoBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestStatusInfoBulk
    }

    suspend fun createOrUpdateDeviceTestBatteryInfoBulk(data: String) {
        getGraphileClient().mutation(
            CreateOrUpdateDeviceTestBatteryInfoBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestBatteryInfoBulk
    }

    suspend fun createOrUpdateDeviceTestAccountLocksInfoBulk(data: String) {
        getGraphileClient().mutation(
            CreateOrUpdateDeviceTestAccountLocksInfoBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestAccountLocksInfoBulk
    }

    suspend fun createOrUpdateDeviceTestInternalDiagnosticInfoBulk(data: String) {
        getGraphileClient().mutation(
            CreateOrUpdateDeviceTestInternalDiagnosticInfoBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestInternalDiagnosticInfoBulk
    }

    suspend fun createOrUpdateDeviceTestExternalDiagnosticInfoBulk(data: String) {
        getGraphileClient().mutation(
            CreateOrUpdateDeviceTestExternalDiagnosticInfoBulkMutation(
                data = data
            )
        ).lanteNixExecute().lanteNixData().insertOrUpdateDeviceTestExternalDiagnosticInfoBulk
    }
}
