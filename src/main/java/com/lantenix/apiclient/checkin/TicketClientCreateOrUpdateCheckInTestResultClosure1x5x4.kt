/*
 * Suspending lambda that runs a check-in status notification mutation for the shared check-in id
 * and returns the Apollo response without extracting its data.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.CreateCheckinStatusNotificationMutation
import com.apollographql.apollo.api.ApolloResponse
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class TicketClientCreateOrUpdateCheckInTestResultClosure1x5x4(
  private val ticketClient: TicketClient,
  private val checkInId: AtomicReference<Int?>
) : suspend (CoroutineScope) -> ApolloResponse<CreateCheckinStatusNotificationMutation.Data> {

  override suspend fun invoke(scope: CoroutineScope): ApolloResponse<CreateCheckinStatusNotificationMutation.Data> {
    // Both trailing arguments are passed as null; the id must be set or NullPointerException is
    // thrown.
    return ticketClient.graphileClient.mutation(
      CreateCheckinStatusNotificationMutation(checkInId.get()!!, null, null)
    ).lanteNixExecute()
  }
}
