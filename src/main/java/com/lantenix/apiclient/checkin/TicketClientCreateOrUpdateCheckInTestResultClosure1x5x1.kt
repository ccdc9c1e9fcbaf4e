package com.lantenix.apiclient.checkin

import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.device.DeviceTest
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * Posts a rating only when the test's rating exists and is finished. Throws NullPointerException if
 * testId is still null when invoked.
 */
internal class TicketClientCreateOrUpdateCheckInTestResultClosure1x5x1(
  private val deviceTest: DeviceTest,
  private val ticketClient: TicketClient,
  private val testId: AtomicReference<Int?>,
  private val checkIn: CheckIn
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    if (
      deviceTest.rating != null &&
      deviceTest.rating?.finished == true
    ) {
      ticketClient.createOrUpdateDeviceTestRating(
        testId.get()!!,
        checkIn.storeId,
        deviceTest.rating!!.isGood == true,
        deviceTest.rating!!.comments ?: ""
      )
    }
  }
}
