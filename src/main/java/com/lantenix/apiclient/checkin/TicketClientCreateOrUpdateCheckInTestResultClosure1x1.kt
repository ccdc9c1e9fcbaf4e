package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateCheckinMutation
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock

/**
 * This creates or updates the [CheckIn] in the GQL database
 * and stores the ID of the check-in in [checkInId].
 */
internal class TicketClientCreateOrUpdateCheckInTestResultClosure1x1(
    private val ticketClient: TicketClient,
    private val checkIn: CheckIn,
    private val deviceTest: DeviceTest,
    private val checkInId: AtomicReference<Int?>
) : suspend (CoroutineScope) -> Unit {

    /**
     * Runs one create-or-update mutation and ignores the given scope. The check-in type comes from
     * the check-in's test type, while the device type comes from the device test rather than the
     * check-in.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The creation time falls back to the current time when the check-in has none
        val res = ticketClient.graphileClient.mutation(
            CreateOrUpdateCheckinMutation(
                uuid = checkIn.uuid,
                ticketId = checkIn.ticketId,
                checkinType = checkIn.testType.name,
                storeId = checkIn.storeId,
                status = checkIn.status,
                deviceType = deviceTest.deviceType.name,
                checkInTime = checkIn.createdOn ?: Clock.System.now(),
                tag = checkIn.tag
            )
        )
            .lanteNixExecute()
            .lanteNixData()
            .insertOrUpdateCheckin

        // A missing payload stores null, which overwrites any ID set earlier. Callers must
        // therefore treat null as "no check-in ID" rather than as "not yet run".
        checkInId.set(res?.integer)
    }
}
