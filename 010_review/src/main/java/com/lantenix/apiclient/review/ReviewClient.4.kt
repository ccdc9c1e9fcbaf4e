package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewOrganizationConfig
import com.lantenix.client.model.review.ReviewStoreConfig
import com.lantenix.client.model.review.TrainingStoreReview
import com.lantenix.service.graphql.CreateReviewsStoreMutation
import com.lantenix.service.graphql.DeleteReviewsStoreMutation
import com.lantenix.service.graphql.GetAllSetupConfigQuery
import com.lantenix.service.graphql.GetConfigStoreByIdQuery
import com.lantenix.service.graphql.GetConfigStoreByQuery
import com.lantenix.service.graphql.GetReviewConfigOrganizationQuery
import com.lantenix.service.graphql.GetStoresConfigByConfigOrganizationQuery
import com.lantenix.service.graphql.UpdateTrainingStoreMutation
import com.lantenix.service.graphql.type.CreateReviewReviewsStoreInput
import com.lantenix.service.graphql.type.DeleteReviewReviewsStoreInput
import com.lantenix.service.graphql.type.ReviewReviewsStoreInput
import com.lantenix.service.graphql.type.ReviewTrainingStorePatch
import com.lantenix.service.graphql.type.UpdateReviewTrainingStoreInput
import com.apollographql.apollo.api.Optional

// Remote calls that read and write review store and organization configuration through the
// Apollo client, and convert the results to client models.
class ReviewClient {
    /**
     * Writes the training-store patch through a mutation and returns nothing. Both response and
     * active are always sent as present values, so each call overwrites both fields for the
     * storeId and trainingId pair.
     */
    suspend fun getSetupConfig(entity: TrainingStoreReview) {
        graphileClient.mutation(
            UpdateTrainingStoreMutation(
                UpdateReviewTrainingStoreInput(
                    patch = ReviewTrainingStorePatch(
                        response = Optional.present(entity.response),
                        active = Optional.present(entity.active),
                    ),
                    storeId = entity.storeId,
                    trainingId = entity.trainingId,
                ),
            ),
        ).lanteNixExecute()
    }

    suspend fun createReviewStore(
        storeId: Int,
        reviewId: String,
    ) {
        graphileClient.mutation(
            CreateReviewsStoreMutation(
                CreateReviewReviewsStoreInput(
                    reviewsStore =
                        ReviewReviewsStoreInput(
                            storeId = storeId,
                            reviewId = reviewId,
                        ),
                ),
            ),
        ).lanteNixExecute()
    }

    suspend fun deleteReviewStore(
        storeId: Int,
        reviewId: String,
    ) {
        graphileClient.mutation(
            DeleteReviewsStoreMutation(
                DeleteReviewReviewsStoreInput(
                    reviewId = reviewId,
                    storeId = storeId,
                ),
            ),
        ).lanteNixExecute()
    }

    suspend fun getConfigStoresBy(ids: List<Int>): List<ReviewStoreConfig> {
        val query = GetConfigStoreByQuery(ids)
        val result = graphileClient.query(query).lanteNixExecute()
        val data = result.lanteNixData()
        // A null connection or node list gives an empty list, the same result as when no ids
        // match.
        return data.reviewConfigStores?.nodes?.map { it.rawStoreSetupConfigFragment.toClient() } ?: emptyList()
    }

    suspend fun getAllConfigStores(): List<ReviewStoreConfig> {
        var offset = 0
        val batchSize = 100
        val result = mutableListOf<ReviewStoreConfig>()
        while (true) {
            val query = GetAllSetupConfigQuery(batchSize, offset)
            val resultQuery = graphileClient.query(query).lanteNixExecute()
            val data = resultQuery.lanteNixData()
            // A null reviewConfigStores or nodes counts as an empty page, so it ends paging and
            // returns what has been collected so far.
            val list =
                data.reviewConfigStores?.nodes?.map {
                    it.storeSetupConfigFragment.toClient()
                } ?: emptyList()
            // The loop ends only on an empty page, not on a short one. For 250 rows, requests go
            // out at offsets 0, 100, 200 and 300, and the last one ends the loop.
            if (list.isEmpty()) {
                return result
            }
            result.addAll(list)
            // The offset moves by the requested page size, not by the number of rows received.
            // This keeps offsets at 0, 100, 200 and so on.
            offset += batchSize
        }
    }

    suspend fun getConfigStoresByOrganizationId(organizationId: Int): List<ReviewStoreConfig> {
        var offset = 0
        val batchSize = 100
        val result = mutableListOf<ReviewStoreConfig>()
        while (true) {
            val query =
                GetStoresConfigByConfigOrganizationQuery(
                    configOrganizationId = organizationId,
                    first = batchSize,
                    offset = offset,
                )
            val resultQuery = graphileClient.query(query).lanteNixExecute()
            val data = resultQuery.lanteNixData()
            val list =
                data.reviewConfigStores?.nodes?.map {
                    it.rawStoreSetupConfigFragment.toClient()
                } ?: emptyList()
            // Same paging rule as getAllConfigStores: only an empty page stops the loop.
            if (list.isEmpty()) {
                return result
            }
            result.addAll(list)
            offset += batchSize
        }
    }

    suspend fun getConfigStoresById(id: Int): ReviewStoreConfig? {
        val query = GetConfigStoreByIdQuery(id)
        val result = graphileClient.query(query).lanteNixExecute()
        val data = result.lanteNixData()
        // Returns null when no config store exists for the id, instead of throwing.
        val fragment = data.reviewConfigStore?.storeSetupConfigFragment ?: return null
        return fragment.toClient()
    }

    suspend fun getConfigOrganization(id: Int): ReviewOrganizationConfig? {
        val query = GetReviewConfigOrganizationQuery(id)
        val result = graphileClient.query(query).lanteNixExecute()
        val data = result.lanteNixData()
        // Returns null when no organization config exists for the id.
        val fragment = data.reviewConfigOrganization?.rawOrganizationConfigFragment ?: return null
        return fragment.toClient()
    }
}
