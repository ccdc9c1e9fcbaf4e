package com.lantenix.apiclient.checkin

import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.checkin.CheckInTicketHashtag
import kotlinx.coroutines.CoroutineScope

/**
 * This creates the #Check-In hashtag.
 *
 * @param checkIn the CheckIn model.
 */
internal class TicketClientCreateOrUpdateCheckInTestResultClosure1x3x2(
    private val ticketClient: TicketClient,
    private val checkIn: CheckIn,
) : suspend (CoroutineScope) -> CheckInTicketHashtag? {

    /**
     * @return the created hashtag in the form of [CheckInTicketHashtag], or null when none came back.
     */
    override suspend fun invoke(scope: CoroutineScope): CheckInTicketHashtag? =
        ticketClient.createTicketHashtag(
            ticketId = checkIn.ticketId,
            hashtag = "#Check-In",
            storeId = checkIn.storeId
        )
}
