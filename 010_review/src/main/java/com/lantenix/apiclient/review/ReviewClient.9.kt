package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewRecipientClient
import com.lantenix.client.model.review.ReviewRecipientSms
import com.lantenix.client.model.review.ReviewReview
import com.lantenix.client.model.review.StoreReview
import com.lantenix.client.model.review.toGraphQl
import com.lantenix.service.graphql.CreateReviewRecipientClientMutation
import com.lantenix.service.graphql.CreateReviewRecipientSmsMutation
import com.lantenix.service.graphql.GetReviewRecipientClientByIdQuery
import com.lantenix.service.graphql.GetReviewsByPagesIdsQuery
import com.lantenix.service.graphql.GetStoresReviewsByStoresIdsQuery
import com.lantenix.service.graphql.type.CreateReviewRecipientClientInput
import com.lantenix.service.graphql.type.CreateReviewRecipientSmInput
import com.lantenix.service.graphql.type.ReviewRecipientClientInput
import com.lantenix.service.graphql.type.ReviewRecipientSmInput
import com.apollographql.apollo.api.Optional

class ReviewClient {

    // STORE REVIEW
    suspend fun getStoreReviewsByStoresIds(storesIds: List<Int>): List<StoreReview> {
        val limit = 500
        var offset = 0
        val reviews = mutableListOf<StoreReview>()

        // Paging stops only when the server returns an empty chunk, so a short last page still
        // costs one more request. For 1200 reviews the offsets are 0, 500, 1000 and 1500: four
        // calls, and the last one is empty.
        while (true) {
            val result = getGraphileClient().query(
                GetStoresReviewsByStoresIdsQuery(
                    storesIds = storesIds.distinct(),
                    offset = offset,
                    limit = limit
                )
            ).lanteNixExecute().lanteNixData().reviewStoreReviews
            // A null payload or node list counts as an empty page, which ends the loop and returns
            // whatever was gathered so far.
            val reviewsChunk = result?.nodes?.map { it.storeReviewFragment.toClient() } ?: listOf()

            if (reviewsChunk.isEmpty())
                break
            reviews.addAll(reviewsChunk)
            // The offset grows by the fixed limit, not by the chunk size, so a page shorter than
            // the limit in mid-stream would skip rows.
            offset += limit
        }

        return reviews
    }
    // END STORE REVIEW

    // REVIEW REVIEW
    suspend fun getReviewsByPagesIds(ids: List<String>): List<ReviewReview> {
        val limit = 500
        var offset = 0
        val reviews = mutableListOf<ReviewReview>()

        // This uses the same empty-chunk stop as the store review loop, so it makes one extra
        // request after the last page.
        while (true) {
            val result = getGraphileClient().query(
                GetReviewsByPagesIdsQuery(
                    pagesIds = ids.distinct(),
                    limit = limit,
                    offset = offset
                )
            ).lanteNixExecute().lanteNixData().reviewReviews
            val reviewsChunk = result?.nodes?.map { it.reviewFragment.toClient() } ?: listOf()

            if (reviewsChunk.isEmpty())
                break
            reviews.addAll(reviewsChunk)
            offset += limit
        }

        return reviews
    }
    // END REVIEW REVIEW

    // REVIEW RECIPIENT CLIENT
    suspend fun createReviewRecipientClient(client: ReviewRecipientClient): String {
        // Every optional field is wrapped in Optional.Present, so a null property is sent as an
        // explicit null rather than left out of the input.
        val input = getGraphileClient().mutation(
            CreateReviewRecipientClientMutation(input = CreateReviewRecipientClientInput(
                client = ReviewRecipientClientInput(
                    email = Optional.Present(client.email),
                    firstName = Optional.Present(client.firstName),
                    lastName = Optional.Present(client.lastName),
                    countryCode = Optional.Present(client.countryCode),
                    phone = Optional.Present(client.phone),
                    originLocation = client.originLocation.toGraphQl(),
                    reviewId = Optional.Present(client.reviewId),
                    additionalInfo = Optional.Present(client.additionalInfo),
                    isCheckInOrigin = Optional.Present(client.isCheckInOrigin),
                    storeId = client.storeId,
                    sendStatus = Optional.Present(client.sendStatus.toGraphQl()),
                    scheduledTime = Optional.Present(client.scheduledTime),
                    wasAnswered = Optional.Present(client.wasAnswered),
                    ticketUuid = Optional.Present(client.ticketUuid)
                )
            ))
        ).lanteNixExecute().lanteNixData().createReviewRecipientClient!!
        // The payload and its nested record are both force-unwrapped, so a null from the server
        // throws NullPointerException instead of returning an id.
        return input.reviewRecipientClient!!.reviewRecipientClientFragment.id
    }

    /**
     * This returns null when no record is found or the fragment is absent.
     */
    suspend fun getReviewRecipientClientById(id: String): ReviewRecipientClient? {
        return getGraphileClient().query(GetReviewRecipientClientByIdQuery(id = id)).lanteNixExecute().lanteNixData().reviewRecipientClient?.reviewRecipientClientFragment?.toClientModel()
    }
    // END REVIEW RECIPIENT CLIENT

    // REVIEW RECIPIENT SMS
    suspend fun createReviewRecipientSms(sms: ReviewRecipientSms): String {
        // As with clients, smsId and content are sent even when null, and a missing payload
        // throws.
        val input = getGraphileClient().mutation(
            CreateReviewRecipientSmsMutation(input = CreateReviewRecipientSmInput(
                    reviewRecipientSm = ReviewRecipientSmInput(
                            reviewRecipientClientId = sms.reviewRecipientClientId,
                            storeId = sms.storeId,
                            smsId = Optional.Present(sms.smsId),
                            status = sms.status.toGraphQl(),
                            content = Optional.Present(sms.content)
                    )
            ))
        ).lanteNixExecute().lanteNixData().createReviewRecipientSm!!
        return input.reviewRecipientSm!!.reviewRecipientSmsFragment.id
    }
    // END REVIEW RECIPIENT SMS
}
