package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewFilters
import com.lantenix.client.model.review.ReviewReview
import com.lantenix.client.model.review.ReviewStoreReview
import com.lantenix.service.graphql.GetReviewsByIdsQuery
import com.lantenix.service.graphql.GetReviewsStoreReviewsByStoreQuery
import com.lantenix.service.graphql.GetReviewsWithStoreReviewByIdQuery

// Suspending lookups that run GraphQL queries for reviews and store reviews
// and map the responses to client models.
class ReviewClient {

    suspend fun getReviewsWithStoreReview(params: ReviewFilters): List<ReviewStoreReview> {
        // Status and type enums are sent by their names; null filters stay null rather than
        // becoming empty lists.
        val query = GetReviewsStoreReviewsByStoreQuery(
            storeIds = params.storeIds,
            statuses = params.statuses?.map { it.name },
            types = params.types?.map { it.name },
            ratings = params.ratings,
            limit = params.limit,
            offset = params.offset,
            since = params.since,
            until = params.until,
            onlyInactive = params.onlyInactives
        )
        // A missing searchStoreReviews or nodes yields an empty list, not an error.
        return getGraphileClient().query(query)
            .lanteNixExecute()
            .lanteNixData()
            .searchStoreReviews
            ?.nodes?.map {
                // A node without a review fragment throws NullPointerException and fails the whole
                // list; a missing store review only leaves storeReview null.
                ReviewStoreReview(
                    review = it.review?.reviewFragment?.toClient()!!,
                    storeReview = it.storeReview?.storeReviewFragment?.toClient()
                )
            } ?: emptyList()
    }

    suspend fun getReviewsByIds(reviewsIds: List<String>): List<ReviewReview> {
        val query = GetReviewsByIdsQuery(
            reviewsIds = reviewsIds
        )
        return getGraphileClient().query(query)
            .lanteNixExecute()
            .lanteNixData()
            .reviewReviews
            ?.nodes?.map {
                it.reviewFragment.toClient()
            } ?: emptyList()
    }

    suspend fun getReviewWithStoreReviewByReviewId(
        reviewId: String,
        storeId: Int
    ): ReviewStoreReview? {
        // The single id is wrapped in a one-element list; only the first returned node is used,
        // and null means no match.
        val query = GetReviewsWithStoreReviewByIdQuery(
            listOf(reviewId),
            storeId = storeId
        )
        return getGraphileClient().query(query)
            .lanteNixExecute()
            .lanteNixData()
            .getReviewWithStoreReviews
            ?.nodes?.firstOrNull()
            ?.let {
                // Throws NullPointerException if the matched node has no review.
                ReviewStoreReview(
                    review = it.review!!.reviewFragment.toClient(),
                    storeReview = it.storeReview?.storeReviewFragment?.toClient()
                )
            }
    }

    /**
     * Same query as the single-id overload, but every node is mapped and none is dropped.
     */
    suspend fun getReviewWithStoreReviewByReviewId(
        reviewIds: List<String>,
        storeId: Int
    ): List<ReviewStoreReview> {
        val query = GetReviewsWithStoreReviewByIdQuery(reviewIds, storeId = storeId)
        return getGraphileClient().query(query)
            .lanteNixExecute()
            .lanteNixData()
            .getReviewWithStoreReviews
            ?.nodes?.map {
                ReviewStoreReview(
                    review = it.review!!.reviewFragment.toClient(),
                    storeReview = it.storeReview?.storeReviewFragment?.toClient()
                )
            } ?: emptyList()
    }

}
