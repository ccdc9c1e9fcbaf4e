/*
 * Suspending lambda that links a check-in to a test through a GraphQL relationship mutation and
 * returns the resulting relationship list. Both ids come from shared atomic references, so
 * whatever fills them has to run before this is invoked.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.service.graphql.CreateOrUpdateCheckinTestRelationshipMutation
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class TicketClientCreateOrUpdateCheckInTestResultClosure1x5x3(
  private val ticketClient: TicketClient,
  private val checkIn: CheckIn,
  private val checkInId: AtomicReference<Int?>,
  private val testId: AtomicReference<Int?>
) : suspend (CoroutineScope) -> List<CreateOrUpdateCheckinTestRelationshipMutation.CheckinTestRelationship?> {

  override suspend fun invoke(
    scope: CoroutineScope
  ): List<CreateOrUpdateCheckinTestRelationshipMutation.CheckinTestRelationship?> {
    // A null at any step of the safe-call chain becomes IllegalArgumentException; a null id throws
    // NullPointerException before the mutation is built.
    val checkinTestRelationshipResponse = ticketClient.graphileClient.mutation(
      CreateOrUpdateCheckinTestRelationshipMutation(
        checkInId.get()!!,
        checkIn.storeId,
        testId.get()!!
      )
    ).lanteNixExecute().lanteNixData().insertOrUpdateCheckinTestRelationship?.checkinTestRelationships
      ?: throw IllegalArgumentException("Device Test Relationship creation failed")

    return checkinTestRelationshipResponse
  }
}
