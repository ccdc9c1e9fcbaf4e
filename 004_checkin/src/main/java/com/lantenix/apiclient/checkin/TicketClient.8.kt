/*
 * Each method builds one GraphQL mutation from the fields of a check-in feed entry and sends it
 * through the shared graphileClient. The response then goes through lanteNixExecute and
 * lanteNixData. Each method follows a null-safe chain from the created record through
 * checkinActivityFeedById to activityFeedFragment and converts that fragment with
 * toTicketActivityFeed. A missing link anywhere in that chain gives null instead of an entry. Only
 * the photo path has a side step: it calls createTicketHashtags between execution and reading the
 * data.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.TicketActivityFeed
import com.lantenix.service.graphql.CreateActivityFeedAssetLocationMutation
import com.lantenix.service.graphql.CreateActivityFeedContactMutation
import com.lantenix.service.graphql.CreateActivityFeedPhotosMutation
import com.lantenix.service.graphql.CreateActivityFeedSerialNumberMutation
import com.lantenix.service.graphql.CreateActivityFeedTagMutation
import com.lantenix.service.graphql.CreateCheckinActivityFeedPaymentMutation

// Suspend helpers that run GraphQL mutations for check-in activity feed entries
// and map each result to a TicketActivityFeed.
// Members used here but declared elsewhere in the class:
// val graphileClient: ApolloClient
// suspend fun createTicketHashtags(ticketId: Int, comment: String, storeId: Int)
class TicketClient {

    /**
     * Sends the contact's name, its previous and new phone code and number, and the removed flag.
     * Unlike the other entry kinds, no check-in id is passed.
     */
    private suspend fun createActivityFeedContact(activityFeedId: Int, activityFeed: TicketActivityFeed.Contact): TicketActivityFeed? {
        return graphileClient.mutation(
            CreateActivityFeedContactMutation(
                activityFeedId,
                activityFeed.name,
                activityFeed.previousPhoneCode,
                activityFeed.previousPhoneNumber,
                activityFeed.newPhoneCode,
                activityFeed.newPhoneNumber,
                activityFeed.removed,
                activityFeed.storeId
            )
        ).lanteNixExecute().lanteNixData().createCheckinActivityFeedContact?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Reads checkIn.id without a null check, so a check-in must be present for an asset-location
     * entry.
     */
    private suspend fun createActivityFeedAssetLocation(activityFeedId: Int, activityFeed: TicketActivityFeed.AssetLocation): TicketActivityFeed? {
        return graphileClient.mutation(
            CreateActivityFeedAssetLocationMutation(
                activityFeedId,
                activityFeed.previousLocation,
                activityFeed.newLocation,
                activityFeed.checkIn.id,
                activityFeed.storeId
            )
        ).lanteNixExecute().lanteNixData().createCheckinActivityFeedAssetLocation?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * This is the only public creator here. checkIn?.id lets a photo entry be created with a null
     * check-in id when no check-in is attached.
     */
    suspend fun createActivityFeedPhoto(activityFeedId: Int, activityFeed: TicketActivityFeed.Photo): TicketActivityFeed? {
        return graphileClient.mutation(
            CreateActivityFeedPhotosMutation(
                activityFeedId,
                activityFeed.comment,
                activityFeed.photosUploaded,
                activityFeed.checkIn?.id,
                activityFeed.storeId
            )
        ).lanteNixExecute().also {
            // This call runs only after lanteNixExecute has returned. The hashtags from the photo
            // comment are therefore requested even when the response chain later yields null.
            createTicketHashtags(activityFeed.ticketId, activityFeed.comment, activityFeed.storeId)
        }.lanteNixData().createCheckinActivityFeedPhoto?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Like the asset-location path, this reads checkIn.id directly and sends the previous and new
     * tag values.
     */
    private suspend fun createActivityTag(activityFeedId: Int, activityFeed: TicketActivityFeed.Tag): TicketActivityFeed? {
        return graphileClient.mutation(
            CreateActivityFeedTagMutation(
                activityFeedId,
                activityFeed.previousTag,
                activityFeed.newTag,
                activityFeed.checkIn.id,
                activityFeed.storeId
            )
        ).lanteNixExecute().lanteNixData().createCheckinActivityFeedTag?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Takes plain ids and a balance instead of a feed entry, and passes balanceDue to the mutation
     * unchanged.
     */
    private suspend fun createActivityFeedPayment(
        activityFeedId: Int,
        storeId: Int,
        ticketId: Int,
        paymentId: Int,
        balanceDue: Double
    ): TicketActivityFeed? {
        return graphileClient.mutation(
            CreateCheckinActivityFeedPaymentMutation(
                activityFeedId, storeId, ticketId, paymentId, balanceDue
            )
        ).lanteNixExecute().lanteNixData().createCheckinActivityFeedPayment?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * The isImei flag goes with the previous and next serial numbers, and checkIn.id is read
     * without a null check.
     */
    private suspend fun createActivityFeedSerialNumber(activityFeedId: Int, activityFeed: TicketActivityFeed.SerialNumber): TicketActivityFeed? {
        return graphileClient.mutation(
            CreateActivityFeedSerialNumberMutation(
                activityFeedId,
                activityFeed.isImei,
                activityFeed.previousSerialNumber,
                activityFeed.nextSerialNumber,
                activityFeed.checkIn.id,
                activityFeed.storeId
            )
        ).lanteNixExecute().lanteNixData().createCheckinActivityFeedSerialNumber?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }
}
