/*
 * Suspending lambda that passes a device test to the device client's module create-or-update call,
 * keyed by a shared test id.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.client.model.device.DeviceTest
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class TicketClientCreateOrUpdateCheckInTestResultClosure1x5x2(
  private val ticketClient: TicketClient,
  private val testId: AtomicReference<Int?>,
  private val deviceTest: DeviceTest
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    // The test id must already be set; a null throws NullPointerException.
    ticketClient.deviceClient.createOrUpdateDeviceTestModules(
      testId.get()!!,
      deviceTest
    )
  }
}
