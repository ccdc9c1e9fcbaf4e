/*
 * Creates a device-test record on the server from deviceTest's fields and checkIn's store id, then
 * publishes the returned id through the shared testId reference. The 1x3 closure reads that
 * reference when it builds its feed entries, so this must finish before that read.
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

internal class TicketClientCreateOrUpdateCheckInTestResultClosure1x4(
    private val ticketClient: TicketClient,
    private val deviceTest: DeviceTest,
    private val checkIn: CheckIn,
    private val testId: AtomicReference<Int?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val deviceId = ticketClient.graphileClient.mutation(
            CreateDeviceTestMutation(
                uuid = deviceTest.uuid,
                storeId = checkIn.storeId,
                deviceType = deviceTest.deviceType.toGraphQl(),
                testType = deviceTest.testType.toGraphQl(),
                totalEmptyKeys = deviceTest.totalEmptyKeys,
                totalIssuesFound = deviceTest.totalIssuesFound
            )
        ).lanteNixExecute().lanteNixData().createDeviceTest?.deviceTest?.id
        // A null id is stored too when the response lacks createDeviceTest or its deviceTest.
        // Readers that assert testId is non-null then throw.
        testId.set(deviceId)
    }
}
