/*
 * Writes a device-test entry to a ticket's activity feed for a check-in, run as a suspend block in
 * a coroutine scope. The check-in id and test id come from AtomicReferences shared with other
 * code, and both must be set before invoke runs, or the !! reads throw NullPointerException. The
 * entry carries copies of the check-in and the test with those ids put in.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.checkin.TicketActivityFeed
import com.lantenix.client.model.device.DeviceTest
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.Clock

internal class TicketClientCreateOrUpdateCheckInTestResultClosure1x5x5(
  private val checkIn: CheckIn,
  private val ticketClient: TicketClient,
  private val checkInId: AtomicReference<Int?>,
  private val deviceTest: DeviceTest,
  private val testId: AtomicReference<Int?>,
  private val userId: String
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // No feed entry is written when checkIn.id is zero or negative.
    if (checkIn.id > 0) {
      // Clock.System.now() is read twice, once for the entry time and once for testDate, so the
      // two instants can differ slightly.
      ticketClient.createTicketActivityFeed(
        TicketActivityFeed.DeviceTest(
          0,
          checkIn.storeId,
          checkIn.ticketId,
          Clock.System.now(),
          userId,
          checkIn = checkIn.copy(id = checkInId.get()!!),
          test = deviceTest.id(testId.get()!!),
          testDate = Clock.System.now(),
          comment = "#Test"
        )
      )
    }
  }

  /**
   * Each DeviceTest subtype needs its own copy call to replace the id.
   */
  private fun DeviceTest.id(deviceTestId: Int): DeviceTest = when (this) {
    is DeviceTest.Android -> copy(id = deviceTestId)
    is DeviceTest.IOS -> copy(id = deviceTestId)
    is DeviceTest.Manual -> copy(id = deviceTestId)
  }
}
