/*
 * Turns a ticket activity feed value into its feed type, creates the base feed entry with a
 * GraphQL mutation, then uses that entry's id to create the kind-specific record. Both steps use
 * the same value, and the second depends on the id the first returns.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckinActivityFeedTypes
import com.lantenix.client.model.checkin.TicketActivityFeed
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.service.graphql.CreateTicketActivityFeedMutation

// Records a ticket activity feed entry through GraphQL and then creates the matching
// feed item for the entry's kind.
class TicketClient {
    /**
     * Returns the new entry's id, or null when the mutation yields no feed entry.
     */
    suspend fun createTicketActivityFeed(activityFeed: TicketActivityFeed): Int? {
        // This `when` is used as a value with no else branch, so it must cover every subtype. A
        // new subtype needs a branch here and a matching helper call below.
        val type = when (activityFeed) {
            is TicketActivityFeed.DeviceTest -> CheckinActivityFeedTypes.DEVICE_TEST
            is TicketActivityFeed.Status -> CheckinActivityFeedTypes.STATUS_LOG
            is TicketActivityFeed.Photo -> CheckinActivityFeedTypes.PHOTOS
            is TicketActivityFeed.AssetLocation -> CheckinActivityFeedTypes.ASSET_LOCATION
            is TicketActivityFeed.Comment -> CheckinActivityFeedTypes.COMMENT
            is TicketActivityFeed.Payment -> CheckinActivityFeedTypes.PAYMENT
            is TicketActivityFeed.Customer -> CheckinActivityFeedTypes.CUSTOMER
            is TicketActivityFeed.Contact -> CheckinActivityFeedTypes.CONTACT
            is TicketActivityFeed.Tag -> CheckinActivityFeedTypes.TAG
            is TicketActivityFeed.SerialNumber -> CheckinActivityFeedTypes.SERIAL_NUMBER
            is TicketActivityFeed.CheckInAdded -> CheckinActivityFeedTypes.NEW_CHECKIN
            is TicketActivityFeed.LinkShared -> CheckinActivityFeedTypes.LINK_SHARED
            is TicketActivityFeed.PaymentFailed -> CheckinActivityFeedTypes.PAYMENT_FAILED
        }
        val typeGraph = type.toGraphQl()
        // A blank userId is sent as null rather than as an empty string. Store, ticket and type
        // are sent as they are.
        val response = graphileClient.mutation(
            CreateTicketActivityFeedMutation(
                activityFeed.userId.ifBlank { null },
                activityFeed.storeId,
                activityFeed.ticketId,
                typeGraph
            )
        ).lanteNixExecute().lanteNixData().createCheckinActivityFeed
        // When the response or its feed entry is missing, the method returns early and no
        // kind-specific record is created.
        val feed = response?.checkinActivityFeed ?: return null
        val id = feed.id
        // This step runs only after the base entry exists, because every helper needs its id.
        // Helper results are not used. Payment passes its fields one by one instead of the whole
        // value.
        when (activityFeed) {
            is TicketActivityFeed.Comment -> createActivityFeedComment(id, activityFeed)
            is TicketActivityFeed.Status -> createActivityFeedStatus(id, activityFeed)
            is TicketActivityFeed.DeviceTest -> createActivityFeedDeviceTest(id, activityFeed)
            is TicketActivityFeed.Customer -> createActivityFeedCustomer(id, activityFeed)
            is TicketActivityFeed.Contact -> createActivityFeedContact(id, activityFeed)
            is TicketActivityFeed.AssetLocation -> createActivityFeedAssetLocation(id, activityFeed)
            is TicketActivityFeed.Photo -> createActivityFeedPhoto(id, activityFeed)
            is TicketActivityFeed.Payment -> createActivityFeedPayment(
                id,
                activityFeed.storeId,
                activityFeed.ticketId,
                activityFeed.paymentId,
                activityFeed.balanceDue
            )

            is TicketActivityFeed.Tag -> createActivityTag(id, activityFeed)
            is TicketActivityFeed.SerialNumber -> createActivityFeedSerialNumber(id, activityFeed)
            is TicketActivityFeed.CheckInAdded -> createActivityFeedNewCheckIn(id, activityFeed)
            is TicketActivityFeed.LinkShared -> createActivityFeedLinkShared(id, activityFeed)
            is TicketActivityFeed.PaymentFailed -> createActivityFeedPaymentFailed(id, activityFeed)
        }
        // This is the same id passed to the helper above.
        return feed.id
    }
}
