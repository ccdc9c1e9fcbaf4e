/*
 * Builds a suspend function that, given a coroutine scope, starts three concurrent jobs in it and
 * waits for them all. Two of the jobs are separate closure classes that take the ticket client and
 * the check-in. The third saves the check-in form through a GraphQL mutation and then posts ticket
 * activity-feed entries. Ids arrive through the shared AtomicReferences: checkInId and testId must
 * already hold values when the third job reads them, and testId is the reference the 1x4 closure
 * fills from its device-test mutation.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.checkin.TicketActivityFeed
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateCheckinFormMutation
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.datetime.Clock

internal class TicketClientCreateOrUpdateCheckInTestResultClosure1x3(
    private val ticketClient: TicketClient,
    private val checkIn: CheckIn,
    private val checkInId: AtomicReference<Int?>,
    private val deviceTest: DeviceTest,
    private val testId: AtomicReference<Int?>,
    private val userId: String
) : suspend (CoroutineScope) -> Unit {

    /**
     * awaitAll suspends until every deferred completes and rethrows the first failure. The list of
     * results is discarded, so callers learn only whether the jobs succeeded or failed.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs the three check-in jobs concurrently and waits for all of them
        listOf(
            scope.async(block = TicketClientCreateOrUpdateCheckInTestResultClosure1x3x1(ticketClient, checkIn)),
            scope.async(block = TicketClientCreateOrUpdateCheckInTestResultClosure1x3x2(ticketClient, checkIn)),
            scope.async {
                // checkIn.form must be non-null here. Nullable booleans are sent as false, a
                // missing passwordType as CODE, a missing reason as an empty string and a missing
                // createdOn as the current time. The returned form id is null when the response
                // has no insertOrUpdateCheckinForm.
                val checkInFormId = ticketClient.graphileClient.mutation(
                    CreateOrUpdateCheckinFormMutation(
                        checkinId = checkInId.get()!!,
                        storeId = checkIn.storeId,
                        accessoriesLeft = checkIn.form!!.accessoriesLeft,
                        additionalAccessories = checkIn.form!!.additionalAccessories,
                        canYouTestTheDevice = checkIn.form!!.canYouTestTheDevice == true,
                        deviceType = checkIn.form!!.deviceType.name,
                        isBackGlassCracked = checkIn.form!!.isBackGlassCracked == true,
                        location = checkIn.form!!.location,
                        mainProblem = checkIn.form!!.mainProblem,
                        moreDetailsIssue = checkIn.form!!.moreDetailsIssue,
                        password = checkIn.form!!.password,
                        passwordType = checkIn.form!!.passwordType?.name ?: "CODE",
                        reasonYouCannotTestTheDevice = checkIn.form!!.reasonYouCannotTestTheDevice ?: "",
                        wasDeviceInContactWithLiquids = checkIn.form!!.wasDeviceInContactWithLiquids == true,
                        wasDevicePreviouslyRepaired = checkIn.form!!.wasDevicePreviouslyRepaired == true,
                        color = checkIn.form!!.color,
                        createdAt = checkIn.form!!.createdOn ?: Clock.System.now()
                    )
                ).lanteNixExecute().lanteNixData().insertOrUpdateCheckinForm?.integer

                if (checkInFormId != null) {
                    // The check-in and the initial test are copied with ids read from checkInId
                    // and testId, so both must be set. The when expression has to cover each
                    // DeviceTest subtype because copy is declared per subtype, not on the base
                    // type.
                    ticketClient.createTicketActivityFeed(
                        TicketActivityFeed.CheckInAdded(
                            id = 0,
                            storeId = checkIn.storeId,
                            ticketId = checkIn.ticketId,
                            createdOn = Clock.System.now(),
                            userId = userId,
                            checkIn = checkIn.copy(id = checkInId.get()!!),
                            initialTest = when (deviceTest) {
                                is DeviceTest.IOS -> deviceTest.copy(id = testId.get()!!)
                                is DeviceTest.Android -> deviceTest.copy(id = testId.get()!!)
                                is DeviceTest.Manual -> deviceTest.copy(id = testId.get()!!)
                            },
                            checkInForm = checkIn.form!!,
                            comment = "#Check-In"
                        )
                    )
                } else {
                    // This is only written to standard output, and the job still goes on to post
                    // the device-test entry.
                    println("TicketActivityFeed.CheckInAdded was not create because checkinFormId is null")
                }

                // This entry is posted whether or not the form was saved. createdOn and testDate
                // each read the clock separately, so they may differ slightly.
                val addedTicketActivity = ticketClient.createTicketActivityFeed(
                    TicketActivityFeed.DeviceTest(
                        id = 0,
                        storeId = checkIn.storeId,
                        ticketId = checkIn.ticketId,
                        createdOn = Clock.System.now(),
                        userId = userId,
                        checkIn = checkIn.copy(id = checkInId.get()!!),
                        test = when (deviceTest) {
                            is DeviceTest.IOS -> deviceTest.copy(id = testId.get()!!)
                            is DeviceTest.Android -> deviceTest.copy(id = testId.get()!!)
                            is DeviceTest.Manual -> deviceTest.copy(id = testId.get()!!)
                        },
                        testDate = Clock.System.now(),
                        comment = "#Test"
                    )
                )
                // The created device-test feed entry becomes this job's result in the list that
                // awaitAll returns.
                addedTicketActivity
            }
        ).awaitAll()
    }
}
