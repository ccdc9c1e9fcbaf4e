/*
 * Runs GraphQL queries and mutations for ticket check-ins, sending each one through
 * lanteNixExecute and reading payloads through lanteNixData. Removing a ticket inventory item
 * first reads the linked inventory item, then deletes the ticket entry, then writes corrected
 * stock counts back. Tag updates save the new tag and, only when it differs from the old one,
 * record a tag activity feed entry. The rating method throws when no result comes back, and the
 * check-in test method falls back to a default result.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.checkin.CheckInCreation
import com.lantenix.client.model.checkin.TicketActivityFeed
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.service.graphql.CreateOrUpdateDeviceTestRatingMutation
import com.lantenix.service.graphql.GetTicketInventoryItemByIdQuery
import com.lantenix.service.graphql.RemoveTicketInventoryItemMutation
import com.lantenix.service.graphql.UpdateCheckinTagMutation
import com.lantenix.service.graphql.UpdateInventotyItemStockMutation
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.Clock

class TicketClient {

    /**
     * quantity is the number of units taken off the ticket, and it adjusts both stock counts
     * below.
     */
    suspend fun removeTicketInventoryItem(ticketInventoryItemId: Int, quantity: Int) {
        // The lookup runs before the removal, so the linked inventory item is still reachable
        // through the ticket entry.
        val shippingInventoryItemSnapshot =
            graphileClient.query(GetTicketInventoryItemByIdQuery(id = ticketInventoryItemId))
                .lanteNixExecute()

        val shippingInventoryItem =
            shippingInventoryItemSnapshot.lanteNixData().checkinTicketInventoryItem?.checkinTicketInventoryItemFragment?.inventoryItem?.checkinInventoryItemFragment

        graphileClient.mutation(
            RemoveTicketInventoryItemMutation(
                ticketInventoryItemId = ticketInventoryItemId
            )
        ).lanteNixExecute()

        // By this point the ticket entry has already been removed, so only the stock correction is
        // skipped when no linked inventory item was found.
        if (shippingInventoryItem == null) return

        // Removed quantity goes back on the shelf and is taken out of the committed stock
        val stockOnShelf = shippingInventoryItem.onShelf + quantity
        // The count clamps at zero: inOrders 5 with quantity 2 gives 3, while inOrders 2 with
        // quantity 2 or 3 gives 0.
        val stockInOrders =
            if (shippingInventoryItem.inOrders > quantity)
                shippingInventoryItem.inOrders - quantity
            else 0

        graphileClient.mutation(
            UpdateInventotyItemStockMutation(
                id = shippingInventoryItem.id,
                onShelf = stockOnShelf,
                inOrders = stockInOrders
            )
        ).lanteNixExecute()
    }

    suspend fun updateCheckinTag(
        userId: String,
        storeId: Int,
        checkIn: CheckIn,
        oldTag: String,
        newTag: String
    ): Int? {
        // The tag is written even when it is unchanged, and the returned id is null when the
        // response has no check-in.
        val checkinCheckinId = graphileClient.mutation(
            UpdateCheckinTagMutation(
                checkinId = checkIn.id,
                tag = newTag
            )
        ).lanteNixExecute().lanteNixData().updateCheckinCheckin?.checkinCheckin?.id

        // Only a real change is logged, so saving the same tag again adds no feed entry.
        if (oldTag != newTag) {
            val ticketId = checkIn.ticketId
            val now = Clock.System.now()
            // The feed entry carries the check-in as it looks after the update.
            val checkInUpdated: CheckIn = checkIn.copy(tag = newTag)
            val ticketTagFeed: TicketActivityFeed = TicketActivityFeed.Tag(
                id = 0,
                ticketId = ticketId,
                storeId = storeId,
                createdAt = now,
                createdBy = userId,
                oldTagValue = oldTag,
                newTagValue = newTag,
                checkIn = checkInUpdated
            )
            createTicketActivityFeed(activityFeed = ticketTagFeed)
        }

        return checkinCheckinId
    }

    suspend fun createOrUpdateDeviceTestRating(
        testId: Int,
        storeId: Int,
        isGood: Boolean,
        comments: String
    ) {
        val testRateSnapShot = graphileClient.mutation(
            CreateOrUpdateDeviceTestRatingMutation(
                testId,
                storeId,
                isGood,
                comments
            )
        ).lanteNixExecute()

        // The returned ratings are discarded, and a null payload is turned into an
        // IllegalArgumentException.
        testRateSnapShot.lanteNixData().insertOrUpdateDeviceTestRating?.deviceTestRatings
            ?: throw IllegalArgumentException("Device test rating creation failed")
    }

    suspend fun createOrUpdateCheckInTest(
        userId: String,
        checkIn: CheckIn,
        deviceTest: DeviceTest
    ): CheckInCreation {
        // Any Exception from building the result is printed and replaced by CheckInCreation(null,
        // null, false), so callers get a value instead of the exception.
        val result = try {
            coroutineScope {
                createOrUpdateCheckInTestResult(checkIn, this@TicketClient, deviceTest, userId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            CheckInCreation(null, null, false)
        }
        return result
    }

}
