package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewRecipientClient
import com.lantenix.client.model.review.ReviewRecipientNotificationMonthlyStoreRecord
import com.lantenix.client.model.review.ReviewRecipientOriginLocationTypes
import com.lantenix.client.model.review.ReviewSentRecipientClientStatus
import com.lantenix.client.model.review.toGraphQl
import com.lantenix.service.graphql.GetReviewRecipientClientFilterQuery
import com.lantenix.service.graphql.UpdateReviewRecipientNotificationMonthlyRecordStoreMutation
import com.lantenix.service.graphql.type.ReviewRecipientNotificationMonthlyRecordStorePatch
import com.lantenix.service.graphql.type.UpdateReviewRecipientNotificationMonthlyRecordStoreInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant

class ReviewClient {

    // ========================
    // Email notification recipients
    // ========================

    // Notification recipients from Graphile
    /**
     * Updates the Graphile monthly notification record of a store and returns the stored record.
     */
    suspend fun updateReviewRecipientNotificationMonthlyStoreRecord(storeConfig: ReviewRecipientNotificationMonthlyStoreRecord): ReviewRecipientNotificationMonthlyStoreRecord {
        // Only emailsReceived is left out of the patch when null, so the stored value stays; every
        // other counter is always sent as given. The !! calls throw if the mutation returns no
        // record.
        val result = getGraphileClient().mutation(
            UpdateReviewRecipientNotificationMonthlyRecordStoreMutation(
                UpdateReviewRecipientNotificationMonthlyRecordStoreInput(
                    reviewRecipientNotificationMonthlyRecordStorePatch = ReviewRecipientNotificationMonthlyRecordStorePatch(
                        emailsProcessed = Optional.present(storeConfig.emailsProcessed),
                        emailsReceived = Optional.presentIfNotNull(storeConfig.emailsReceived),
                        emailsOpened = Optional.present(storeConfig.emailsOpened),
                        emailsClicked = Optional.present(storeConfig.emailsClicked),
                        emailsBounced = Optional.present(storeConfig.emailsBounced),
                        smsSent = Optional.present(storeConfig.smsSent),
                        smsError = Optional.present(storeConfig.smsError),
                        recipientClientsProcessed = Optional.present(storeConfig.recipientClientsProcessed),
                        extraAllowedRecipientClients = Optional.present(storeConfig.extraAllowedRecipientClients)
                    ),
                    storeId = storeConfig.storeId,
                    month = storeConfig.month,
                    year = storeConfig.year
                )
            )
        ).lanteNixExecute().lanteNixData().updateReviewRecipientNotificationMonthlyRecordStore!!.reviewRecipientNotificationMonthlyRecordStore!!.reviewRecipientNotificationMonthlyRecordStoreFragment.toClientModel()

        return result
    }

    // ========================
    // Notifications
    // ========================

    suspend fun getReviewRecipientClientByFilter(
        startDate: Instant,
        endDate: Instant,
        ticketList: List<ReviewRecipientOriginLocationTypes>? = null,
        textFilter: String? = null,
        offset: Int = 0,
        limit: Int = 30,
        sendStatus: ReviewSentRecipientClientStatus? = null,
        endDatePublishedDate: Instant? = null
    ): List<ReviewRecipientClient> {
        // offset and limit map directly to the query's offset and first, so one call returns at
        // most limit recipients (30 by default).
        val result = getGraphileClient().query(
            com.lantenix.service.graphql.GetReviewRecipientClientFilterQuery(
                status = sendStatus.toString(),
                endDatePublishedDate = endDatePublishedDate,
                startDate = startDate,
                endDate = endDate,
                ticketsToRemove = ticketList?.map { it.toGraphQl().rawValue },
                clientEmailFilter = textFilter,
                first = limit,
                offset = offset
            )
        ).lanteNixExecute().lanteNixData().getReviewRecipients?.nodes

        // A missing getReviewRecipients or nodes yields an empty list, not null, so callers can't
        // tell "no matches" from "no data".
        return result?.map { it.reviewRecipientFullNotificationClientFragment.toClientModel() }
            ?: emptyList()
    }

    suspend fun getAllReviewRecipientClientByFilter(
        startDate: Instant? = null,
        endDate: Instant? = null,
        ticketList: List<ReviewRecipientOriginLocationTypes>? = null,
        textFilter: String? = null,
        sendStatus: ReviewSentRecipientClientStatus? = null,
        endDatePublishedDate: Instant? = null,
    ): List<ReviewRecipientClient> {
        // The page size is fixed here. Callers of this method can't set offset or limit, unlike
        // getReviewRecipientClientByFilter.
        val limit = 50
        var offset = 0
        val allRecipients = mutableListOf<ReviewRecipientClient>()

        // Fetch pages until an empty page is returned
        while (true) {
            val result = getGraphileClient().query(
                com.lantenix.service.graphql.GetReviewRecipientClientFilterQuery(
                    status = sendStatus.toString(),
                    endDatePublishedDate = endDatePublishedDate,
                    startDate = startDate,
                    endDate = endDate,
                    ticketsToRemove = ticketList?.map { it.toGraphQl().rawValue },
                    clientEmailFilter = textFilter,
                    first = limit,
                    offset = offset
                )
            ).lanteNixExecute().lanteNixData().getReviewRecipients?.nodes
                ?.map { it.reviewRecipientFullNotificationClientFragment.toClientModel() }
                ?: emptyList()

            // A short page is not treated as the end, so one more request is always made. With 120
            // matching recipients, queries run at offsets 0, 50, 100 and 150, and the last returns
            // nothing. A null nodes list also counts as empty and ends the loop.
            if (result.isEmpty()) {
                break
            }

            allRecipients.addAll(result)
            // Offset advances by the page size, so each request starts right after the rows
            // already collected.
            offset += limit
        }

        return allRecipients
    }

}
