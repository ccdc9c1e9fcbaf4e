package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewFilters
import com.lantenix.client.model.review.ReviewReviewer
import com.lantenix.client.model.review.ReviewStoreConfig
import com.lantenix.client.model.review.ReviewStoreReview
import com.lantenix.client.model.review.StoreReview
import com.lantenix.client.model.review.toGraphQl
import com.lantenix.service.graphql.GetConfigStoresWithoutTrainingSavedQuery
import com.lantenix.service.graphql.GetLastStoreReviewByStoresQuery
import com.lantenix.service.graphql.GetReviewsStoreReviewsByStoreQuery
import com.lantenix.service.graphql.UpdateReviewReviewerMutation
import com.lantenix.service.graphql.type.ReviewInfoReviewerPatch
import com.lantenix.service.graphql.type.UpdateReviewInfoReviewerInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant

/**
 * Suspending calls that read reviews, store reviews and store configs from the
 * GraphQL service page by page, and one that updates a reviewer's information.
 */
class ReviewClient {

    suspend fun getAllReviewsWithStoreReview(params: ReviewFilters): List<ReviewStoreReview> {
        var offset = 0
        var lastResult: List<ReviewStoreReview>
        val fullResult = mutableListOf<ReviewStoreReview>()
        // Pages by offset until a page comes back empty, so there is always one query past the
        // last rows. A missing result or node list also counts as an empty page and ends the loop.
        do {
            lastResult =
                getGraphileClient().query(
                    GetReviewsStoreReviewsByStoreQuery(
                        params.storeIds,
                        params.statuses?.mapNotNull { it.toGraphQl().toString() },
                        params.types?.mapNotNull { it.toGraphQl().toString() },
                        params.ratings,
                        params.limit,
                        offset,
                        params.since,
                        params.until,
                        params.onlyInactives,
                    ),
                ).lanteNixExecute().lanteNixData().searchStoreReviews?.nodes?.map {
                    // A node without a review throws here, while a missing store review stays
                    // null.
                    ReviewStoreReview(
                        review = it.review!!.reviewFragment.toClient(),
                        storeReview = it.storeReview?.storeReviewFragment?.toClient(),
                    )
                } ?: listOf()
            fullResult.addAll(lastResult)
            // The offset advances by the requested page size, not by the rows received. With limit
            // 100 and 250 rows, queries run at offsets 0, 100, 200 and 300.
            offset += params.limit
        } while (lastResult.isNotEmpty())
        return fullResult
    }

    /**
     * Every patch field is sent as present, so a null name, photo URL or page ID is written as
     * null rather than left unchanged. Throws if the mutation returns no payload or no reviewer.
     */
    suspend fun updateInfoReviewer(entity: ReviewReviewer): String {
        return getGraphileClient().mutation(
            UpdateReviewReviewerMutation(
                UpdateReviewInfoReviewerInput(
                    patch =
                        ReviewInfoReviewerPatch(
                            name = Optional.present(entity.name),
                            photoUrl = Optional.present(entity.photoUrl),
                            pageId = Optional.present(entity.pageId),
                        ),
                    id = entity.id,
                ),
            ),
        ).lanteNixExecute()
            .lanteNixData().updateReviewInfoReviewer!!.reviewInfoReviewer!!.id
    }

    suspend fun getLastReviewsStores(
        storesIds: List<Int>? = null,
        fromTo: Instant? = null,
        untilTo: Instant? = null,
        orderAsc: Boolean = true,
        numberTimesPerStore: Int? = null,
        maxAttempts: Int? = null,
    ): List<StoreReview> {
        // Fixed page size. 1200 rows take offsets 0, 500, 1000 and 1500, and the last query
        // returns empty.
        val limit = 500
        var offset = 0
        var lastResult: List<StoreReview>
        val fullResult = mutableListOf<StoreReview>()
        do {
            lastResult =
                getGraphileClient().query(
                    GetLastStoreReviewByStoresQuery(
                        limit,
                        offset,
                        storesIds,
                        numberTimesPerStore,
                        orderAsc,
                        fromTo,
                        maxAttempts,
                        untilTo,
                    ),
                )
                    .lanteNixExecute()
                    .lanteNixData().getLastStoreReviewScheduledByStores?.nodes?.map {
                        it.storeReviewFragment.toClient()
                    } ?: listOf()
            fullResult.addAll(lastResult)
            offset += limit
        } while (lastResult.isNotEmpty())
        return fullResult
    }

    /**
     * Same offset paging with a fixed page of 500. It stops on the first empty or missing page.
     */
    suspend fun getConfigStoresWithoutTrainingSaved(): List<ReviewStoreConfig> {
        val limit = 500
        var offset = 0
        var lastResult: List<ReviewStoreConfig>
        val fullResult = mutableListOf<ReviewStoreConfig>()
        do {
            lastResult =
                getGraphileClient().query(
                    GetConfigStoresWithoutTrainingSavedQuery(
                        limit,
                        offset,
                    ),
                ).lanteNixExecute()
                    .lanteNixData().reviewConfigStores?.nodes?.map {
                        it.rawStoreSetupConfigFragment.toClient()
                    } ?: listOf()
            fullResult.addAll(lastResult)
            offset += limit
        } while (lastResult.isNotEmpty())
        return fullResult
    }
}
