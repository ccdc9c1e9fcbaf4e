/*
 * Sends GraphQL mutations that write ticket activity-feed records, either in bulk from an already
 * serialized payload or one entry at a time from a TicketActivityFeed variant. Every method gets a
 * client from getGraphileClient(), builds one mutation object and runs it with lanteNixExecute().
 * The bulk methods discard the response, while the single-entry methods read the created row back
 * through lanteNixData() and map its activity-feed fragment to a TicketActivityFeed. Comment and
 * device-test entries also pass their comment text to createTicketHashtags after their mutation
 * has run. No state is kept between calls, so the methods can be called in any order.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.TicketActivityFeed
import com.lantenix.service.graphql.BulkInsertActivityFeedsMutation
import com.lantenix.service.graphql.BulkInsertCompleteActivityFeedAssetLocationMutation
import com.lantenix.service.graphql.BulkInsertCompleteActivityFeedCommentMutation
import com.lantenix.service.graphql.BulkInsertCompleteActivityFeedDeviceTestMutation
import com.lantenix.service.graphql.BulkInsertCompleteActivityFeedNewCheckinMutation
import com.lantenix.service.graphql.BulkInsertCompleteActivityFeedPhotosMutation
import com.lantenix.service.graphql.BulkInsertCompleteActivityFeedStatusMutation
import com.lantenix.service.graphql.BulkInsertPhotoFilesMutation
import com.lantenix.service.graphql.BulkInsertTicketHashtagsMutation
import com.lantenix.service.graphql.CreateActivityFeedCommentMutation
import com.lantenix.service.graphql.CreateActivityFeedCustomerMutation
import com.lantenix.service.graphql.CreateActivityFeedDeviceTestMutation
import com.lantenix.service.graphql.CreateActivityFeedStatusMutation

/**
 * Holds no fields, so each call fetches its own client and builds its own request, and an instance
 * carries nothing from one call to the next.
 */
class TicketClient {

    /**
     * Passes hashtags unchanged as the mutation's data argument. This class neither builds nor
     * checks the string, so the caller must supply it in the form BulkInsertTicketHashtagsMutation
     * expects.
     */
    suspend fun bulkActivityFeedHashtags(hashtags: String) {
        getGraphileClient().mutation(BulkInsertTicketHashtagsMutation(data = hashtags)).lanteNixExecute()
    }

    /**
     * Like the other bulk methods, sends the whole serialized batch in one request and returns
     * nothing from the response, so callers get no per-row result.
     */
    suspend fun bulkInsertActivityFeeds(activityFeeds: String) {
        getGraphileClient().mutation(BulkInsertActivityFeedsMutation(data = activityFeeds)).lanteNixExecute()
    }

    suspend fun bulkInsertActivityFeedComments(activityFeedComments: String) {
        getGraphileClient().mutation(BulkInsertCompleteActivityFeedCommentMutation(data = activityFeedComments)).lanteNixExecute()
    }

    suspend fun bulkInsertActivityFeedStatus(activityFeedStatus: String) {
        getGraphileClient().mutation(BulkInsertCompleteActivityFeedStatusMutation(data = activityFeedStatus)).lanteNixExecute()
    }

    suspend fun bulkInsertActivityFeedDeviceTest(activityFeedDeviceTests: String) {
        getGraphileClient().mutation(BulkInsertCompleteActivityFeedDeviceTestMutation(data = activityFeedDeviceTests)).lanteNixExecute()
    }

    suspend fun bulkInsertActivityFeedAssetLocation(activityAssetLocations: String) {
        getGraphileClient().mutation(BulkInsertCompleteActivityFeedAssetLocationMutation(data = activityAssetLocations)).lanteNixExecute()
    }

    suspend fun bulkInsertActivityFeedCheckinAdded(activityFeedNewCheckins: String) {
        getGraphileClient().mutation(BulkInsertCompleteActivityFeedNewCheckinMutation(data = activityFeedNewCheckins)).lanteNixExecute()
    }

    suspend fun bulkInsertActivityFeedPhotos(activityFeedPhotos: String) {
        getGraphileClient().mutation(BulkInsertCompleteActivityFeedPhotosMutation(data = activityFeedPhotos)).lanteNixExecute()
    }

    /**
     * Forwards activityFiles as is to BulkInsertPhotoFilesMutation, the same mutation family used
     * for photo file rows.
     */
    suspend fun bulkInsertActivityFiles(activityFiles: String) {
        getGraphileClient().mutation(BulkInsertPhotoFilesMutation(data = activityFiles)).lanteNixExecute()
    }

    /**
     * Creates one comment entry under activityFeedId. checkIn is optional here, so checkInId is
     * sent as null when the comment is not tied to a check-in.
     */
    internal suspend fun createActivityFeedComment(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.Comment
    ): TicketActivityFeed? {
        val mutationSnapshot = getGraphileClient().mutation(
            CreateActivityFeedCommentMutation(
                activityFeedId = activityFeedId,
                comment = activityFeed.comment,
                checkInId = activityFeed.checkIn?.id,
                storeId = activityFeed.storeId
            )
        ).lanteNixExecute()
        // Runs only after the comment mutation has returned, so hashtags are derived from the same
        // comment text that was just sent, keyed by the ticket and store.
        createTicketHashtags(activityFeed.ticketId, activityFeed.comment, activityFeed.storeId)
        // Each step of this chain is nullable, so if the response lacks the created payload, the
        // row or its fragment, the method returns null instead of a feed entry.
        return mutationSnapshot.lanteNixData().createCheckinActivityFeedComment?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Records a colour change by sending both the previous and new colour values and their names.
     * Unlike comments, no hashtags are created from a status entry.
     */
    internal suspend fun createActivityFeedStatus(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.Status
    ): TicketActivityFeed? {
        val mutationSnapshot = getGraphileClient().mutation(
            CreateActivityFeedStatusMutation(
                activityFeedId = activityFeedId,
                previousColor = activityFeed.previousColor,
                previousColorName = activityFeed.previousColorName,
                newColor = activityFeed.newColor,
                newColorName = activityFeed.newColorName,
                checkInId = activityFeed.checkIn?.id,
                storeId = activityFeed.storeId
            )
        ).lanteNixExecute()
        return mutationSnapshot.lanteNixData().createCheckinActivityFeedStatus?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Unlike createActivityFeedComment, checkIn and test are read without safe calls, so a
     * device-test entry always sends a check-in device id and a test field id.
     */
    private suspend fun createActivityFeedDeviceTest(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.DeviceTest
    ): TicketActivityFeed? {
        val mutationSnapshot = getGraphileClient().mutation(
            CreateActivityFeedDeviceTestMutation(
                activityFeedId = activityFeedId,
                checkinDeviceId = activityFeed.checkIn.id,
                deviceTestFieldId = activityFeed.test.id,
                comment = activityFeed.comment,
                storeId = activityFeed.storeId
            )
        ).lanteNixExecute()
        // Hashtags come from the device-test comment and are created only after the test entry's
        // mutation has returned.
        createTicketHashtags(activityFeed.ticketId, activityFeed.comment, activityFeed.storeId)
        return mutationSnapshot.lanteNixData().createCheckinActivityFeedTest?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }

    /**
     * Sends the previous and new phone code, phone number and email together with the removed
     * flag, so one entry describes a whole customer contact change. No hashtags are created here.
     */
    private suspend fun createActivityFeedCustomer(
        activityFeedId: Int,
        activityFeed: TicketActivityFeed.Customer
    ): TicketActivityFeed? {
        val mutationSnapshot = getGraphileClient().mutation(
            CreateActivityFeedCustomerMutation(
                activityFeedId = activityFeedId,
                name = activityFeed.name,
                storeId = activityFeed.storeId,
                previousPhoneCode = activityFeed.previousPhoneCode,
                previousPhoneNumber = activityFeed.previousPhoneNumber,
                newPhoneCode = activityFeed.newPhoneCode,
                newPhoneNumber = activityFeed.newPhoneNumber,
                previousEmail = activityFeed.previousEmail,
                newEmail = activityFeed.newEmail,
                removed = activityFeed.removed
            )
        ).lanteNixExecute()
        // Returns null when any link of the response chain is absent, as the other create methods
        // do.
        return mutationSnapshot.lanteNixData().createCheckinActivityFeedCustomer?.checkinActivityFeedById?.activityFeedFragment?.toTicketActivityFeed()
    }
}
