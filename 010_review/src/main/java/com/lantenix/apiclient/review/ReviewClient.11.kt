package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewRecipientClient
import com.lantenix.client.model.review.ReviewRecipientNotificationMonthlyStoreRecord
import com.lantenix.client.model.review.ReviewStoreConfigNotifications
import com.lantenix.client.model.review.toGraphQl
import com.lantenix.service.graphql.CreateReviewRecipientNotificationMonthlyRecordStoreMutation
import com.lantenix.service.graphql.GetReviewConfigNotificationsByStoreIdQuery
import com.lantenix.service.graphql.GetReviewConfigNotificationsByStoresIdsQuery
import com.lantenix.service.graphql.GetReviewRecipientNotificationMonthlyRecordStoreQuery
import com.lantenix.service.graphql.UpdateReviewRecipientClientMutation
import com.lantenix.service.graphql.type.CreateReviewRecipientNotificationMonthlyRecordStoreInput
import com.lantenix.service.graphql.type.ReviewRecipientClientPatch
import com.lantenix.service.graphql.type.ReviewRecipientNotificationMonthlyRecordStoreInput
import com.lantenix.service.graphql.type.UpdateReviewRecipientClientInput
import com.apollographql.apollo.api.Optional

class ReviewClient {

    /**
     * Sends every field as present, so a null in the client is written as null rather than left
     * unchanged. The id must be non-null, or this throws before any request is made. Returns the
     * id from the response and throws if the payload or record comes back null.
     */
    suspend fun updateReviewClient(
        client: ReviewRecipientClient,
    ): String =
        getGraphileClient().mutation(
            mutation = UpdateReviewRecipientClientMutation(
                input = UpdateReviewRecipientClientInput(
                    id = client.id!!,
                    patch = ReviewRecipientClientPatch(
                        email = Optional.present(client.email),
                        countryCode = Optional.present(client.countryCode),
                        phone = Optional.present(client.phone),
                        firstName = Optional.present(client.firstName),
                        lastName = Optional.present(client.lastName),
                        reviewId = Optional.present(client.reviewId),
                        wasAnswered = Optional.present(client.wasAnswered),
                        scheduledTime = Optional.present(client.scheduledTime),
                        sendStatus = Optional.present(client.sendStatus.toGraphQl()),
                    ),
                ),
            ),
        ).lanteNixExecute().lanteNixData().updateReviewRecipientClient!!.reviewRecipientClient!!.reviewRecipientClientFragment.id

    /**
     * Throws if the mutation payload or the created record is null, rather than returning null.
     */
    private suspend fun createSelectReviewRecipientNotificationConfig(
        storeId: Int,
        month: Int,
        year: Int,
    ) = getGraphileClient().mutation(
        mutation = CreateReviewRecipientNotificationMonthlyRecordStoreMutation(
            input = CreateReviewRecipientNotificationMonthlyRecordStoreInput(
                reviewRecipientNotificationMonthlyRecordStore =
                    ReviewRecipientNotificationMonthlyRecordStoreInput(
                        month = month,
                        year = year,
                        storeId = storeId,
                    ),
            ),
        ),
    ).lanteNixExecute().lanteNixData().createReviewRecipientNotificationMonthlyRecordStore!!.reviewRecipientNotificationMonthlyRecordStore!!.reviewRecipientNotificationMonthlyRecordStoreFragment.toClientModel()

    suspend fun insertOrSelectReviewRecipientNotificationMonthlyRecordStore(
        storeId: Int,
        month: Int,
        year: Int,
    ): ReviewRecipientNotificationMonthlyStoreRecord {
        // A null record or a null fragment both lead to creating a new record for that store,
        // month and year.
        val reviewRecipientNotificationMonthlyRecordStore =
            getGraphileClient().query(
                GetReviewRecipientNotificationMonthlyRecordStoreQuery(
                    storeId = storeId,
                    month = month,
                    year = year,
                ),
            ).lanteNixExecute().lanteNixData().reviewRecipientNotificationMonthlyRecordStore

        // Creates the monthly record when none exists yet
        return reviewRecipientNotificationMonthlyRecordStore?.reviewRecipientNotificationMonthlyRecordStoreFragment?.toClientModel()
            ?: createSelectReviewRecipientNotificationConfig(
                storeId = storeId,
                month = month,
                year = year,
            )
    }

    /**
     * Throws if the store has no config notification.
     */
    suspend fun getReviewRecipientStoreConfigNotifications(
        storeId: Int,
    ): ReviewStoreConfigNotifications =
        getGraphileClient().query(
            query = GetReviewConfigNotificationsByStoreIdQuery(storeId = storeId),
        ).lanteNixExecute().lanteNixData().reviewRecipientStoreConfigNotification!!.reviewRecipientConfigNotificationFragment.toClientModel()

    /**
     * Keeps requesting until a page comes back empty, so even a short last page costs one more
     * request. For 120 configs the offsets are 0, 50, 100 and 150, and the last request returns
     * nothing. An empty storesIds list still sends one query.
     */
    suspend fun getReviewRecipientStoresConfigNotifications(
        storesIds: List<Int>,
    ): List<ReviewStoreConfigNotifications> {
        val limit = 50
        var offset = 0
        val result = mutableListOf<ReviewStoreConfigNotifications>()
        // Pages through the configs until an empty page comes back
        do {
            // A null connection or null nodes counts as an empty page and ends the loop.
            val reviewConfigNotifications =
                getGraphileClient().query(
                    GetReviewConfigNotificationsByStoresIdsQuery(
                        storesIds = storesIds,
                        offset = offset,
                        limit = limit,
                    ),
                ).lanteNixExecute().lanteNixData().reviewRecipientStoreConfigNotifications
                    ?.nodes
                    ?.map { it.reviewRecipientConfigNotificationWithAllConfigsFragment.toClientModel() }
                    ?: emptyList()
            result.addAll(reviewConfigNotifications)
            // Offset moves by the page size, not by the rows returned, so pages never overlap.
            offset += limit
        } while (reviewConfigNotifications.isNotEmpty())
        return result
    }

}
