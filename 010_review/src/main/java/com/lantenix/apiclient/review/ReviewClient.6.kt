package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.StoreReviewRequestInfo
import com.lantenix.client.model.review.StoreReviewStarInfo
import com.lantenix.client.model.review.StoreSocialMediaPageReport
import com.lantenix.client.model.review.StoreSocialMediaPageReviewFilters
import com.lantenix.client.model.review.StoreStoreReview
import com.lantenix.client.model.review.StoreStoreReviewFilters
import com.lantenix.client.model.review.StoreStoreReviewInfo
import com.lantenix.service.graphql.GetStoresReviewsRequestsInfoQuery
import com.lantenix.service.graphql.GetStoresReviewsStarInfoQuery
import com.lantenix.service.graphql.GetStoresSocialMediaPagesQuery
import com.lantenix.service.graphql.GetStoresWithStoreReviewConfigQuery
import kotlinx.datetime.Instant

class ReviewClient {

    /**
     * Fetches one page, as set by filters.first and filters.offset, with no further paging.
     */
    suspend fun getStoresWithStoreReview(filters: StoreStoreReviewFilters): StoreStoreReviewInfo {
        val query = GetStoresWithStoreReviewConfigQuery(
            searchText = filters.searchText,
            isSetupFinished = filters.isSetupFinished,
            organizationId = filters.organizationId,
            first = filters.first,
            offset = filters.offset,
        )

        val response = getGraphileClient().query(query).lanteNixExecute()
        val data = response.lanteNixData()

        val searchStoresStoreReview = data.searchStoresStoreReview

        // A missing search result throws at totalCount below. Only missing nodes fall back to an
        // empty list.
        return StoreStoreReviewInfo(
            items = searchStoresStoreReview?.nodes?.map { node ->
                val reviewConfig = node.reviewConfigStore!!
                val reviewStore = node.store!!

                StoreStoreReview(
                    store = reviewStore.storeReviewInfoFragment.toStore(),
                    storeReviewConfig = reviewConfig.rawStoreSetupConfigFragment.toClient()
                )
            } ?: emptyList(),
            totalCount = searchStoresStoreReview!!.totalCount
        )
    }

    suspend fun getStoresWithSocialMediaPage(filters: StoreSocialMediaPageReviewFilters): List<StoreSocialMediaPageReport> {
        val query = GetStoresSocialMediaPagesQuery(
            searchText = filters.searchText,
            isSetupFinished = filters.isSetupFinished,
            organizationId = filters.organizationId,
            first = filters.first,
            offset = filters.offset,
        )

        val response = getGraphileClient().query(query).lanteNixExecute()
        val data = response.lanteNixData()

        val searchStoresReport = data.searchStoresReport

        // A missing result or nodes list gives an empty list rather than an error.
        return searchStoresReport?.nodes?.map { node ->
            node.storeSocialMediaPageReportsFragment.toClient()
        } ?: emptyList()
    }

    suspend fun getReviewsRequestsInfo(
        storesIds: List<Int>,
        startDate: Instant? = null,
        endDate: Instant? = null
    ): List<StoreReviewRequestInfo> {
        val items = mutableListOf<StoreReviewRequestInfo>()

        // The same storesIds and date range are sent with each page, and only the offset changes.
        val batchSize = 100
        var offset = 0

        do {
            val query = GetStoresReviewsRequestsInfoQuery(
                storesIds = storesIds,
                first = batchSize,
                offset = offset,
                startDate = startDate,
                endDate = endDate,
            )

            val response = getGraphileClient().query(query).lanteNixExecute()
            val data = response.lanteNixData()

            val result = (data.getStoresReviewsRequestsInfo?.nodes ?: emptyList()).map { node ->
                node.storeReviewRequestInfoFragment.toClient()
            }

            // The loop ends only on an empty page, and a missing nodes list counts as empty, so a
            // short last page still costs one more request.
            if (result.isEmpty()) {
                break
            }

            items.addAll(result)
            // Pages are requested at offsets 0, 100, 200 and so on. With 250 rows that makes four
            // requests, and the fourth returns nothing.
            offset += batchSize
        } while (true)

        return items
    }

    /**
     * Pages through every result in the same way as getReviewsRequestsInfo, reading
     * getStoresReviewsRatingInfo.
     */
    suspend fun getReviewsStarsInfo(
        storesIds: List<Int>,
        startDate: Instant? = null,
        endDate: Instant? = null
    ): List<StoreReviewStarInfo> {
        val items = mutableListOf<StoreReviewStarInfo>()

        val batchSize = 100
        var offset = 0

        do {
            val query = GetStoresReviewsStarInfoQuery(
                storesIds = storesIds,
                first = batchSize,
                offset = offset,
                startDate = startDate,
                endDate = endDate,
            )

            val response = getGraphileClient().query(query).lanteNixExecute()
            val data = response.lanteNixData()

            val result = (data.getStoresReviewsRatingInfo?.nodes ?: emptyList()).map { node ->
                node.storeReviewRatingInfoFragment.toClient()
            }

            if (result.isEmpty()) {
                break
            }

            items.addAll(result)
            offset += batchSize
        } while (true)

        return items
    }

}
