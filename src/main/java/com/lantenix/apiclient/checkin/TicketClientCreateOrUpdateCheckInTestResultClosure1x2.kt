/*
 * Sends a mutation that creates a device test, then writes the returned ID into a shared atomic
 * reference that the caller reads afterwards. The store ID and device type come from the check-in.
 * The uuid, test type and key and issue counts come from the device test.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.client.model.device.toGraphQl
import com.lantenix.service.graphql.CreateDeviceTestMutation
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * This creates the device test in the GQL database
 * and stores the ID of the device test in [testId].
 */
internal class TicketClientCreateOrUpdateCheckInTestResultClosure1x2(
    private val ticketClient: TicketClient,
    private val deviceTest: DeviceTest,
    private val checkIn: CheckIn,
    private val testId: AtomicReference<Int?>
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope parameter is not used here.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The result is null when the response has no createDeviceTest or no deviceTest inside it.
        val res = ticketClient.graphileClient.mutation(
            CreateDeviceTestMutation(
                uuid = deviceTest.uuid,
                storeId = checkIn.storeId,
                deviceType = checkIn.deviceType.toGraphQl(),
                testType = deviceTest.testType.toGraphQl(),
                totalEmptyKeys = deviceTest.totalEmptyKeys,
                totalIssuesFound = deviceTest.totalIssuesFound
            )
        )
            .lanteNixExecute()
            .lanteNixData()
            .createDeviceTest?.deviceTest

        // A null result is stored as well and replaces any earlier ID, so anything that reads
        // testId must handle null.
        testId.set(res?.id)
    }
}
