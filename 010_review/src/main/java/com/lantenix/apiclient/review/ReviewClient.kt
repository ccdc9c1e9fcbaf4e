package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.cpr.CprSocialMediaAuth
import com.lantenix.client.model.cpr.CprSocialMediaAuthTypes
import com.lantenix.client.model.cpr.toClientSide
import com.lantenix.client.model.cpr.toGraphQl
import com.lantenix.client.model.review.ReviewReview
import com.lantenix.client.model.review.TrainingReview
import com.lantenix.client.model.review.TrainingStoreReview
import com.lantenix.client.model.review.toClient
import com.lantenix.client.model.review.toGraphQl
import com.lantenix.service.graphql.CreateReviewMutation
import com.lantenix.service.graphql.CreateTrainingReviewsMutation
import com.lantenix.service.graphql.GetCprSocialMediaAuthByTypeQuery
import com.lantenix.service.graphql.GetSelectedReviewsTrainingStoreQuery
import com.lantenix.service.graphql.GetTrainingReviewsByIdsQuery
import com.lantenix.service.graphql.GetTrainingReviewsQuery
import com.lantenix.service.graphql.type.CreateReviewReviewInput
import com.lantenix.service.graphql.type.CreateReviewTrainingInput
import com.lantenix.service.graphql.type.ReviewReviewInput
import com.lantenix.service.graphql.type.ReviewTrainingInput
import com.apollographql.apollo.api.Optional
import com.devit.logger.Logger

class ReviewClient(
    private val graphileApiClient: GraphileApiClient
) {

    /**
     * Read through the getter on every use, so a graphileClient replaced on graphileApiClient is
     * picked up by later calls.
     */
    private val graphileClient get() = graphileApiClient.graphileClient

    // Pages through all training reviews until an empty page is returned
    suspend fun getAllTrainingReviews(): List<TrainingReview> {
        val limit = 50
        var offset = 0
        val trainingReviewList = mutableListOf<TrainingReview>()
        do {
            // A null reviewTrainings or nodes is treated as an empty page, so a missing list ends
            // the loop instead of failing.
            val currentBatch = graphileClient.query(GetTrainingReviewsQuery(limit, offset))
                .lanteNixExecute().lanteNixData().reviewTrainings?.nodes?.map { trainingReview ->
                    trainingReview.basicTrainingFragment.toClient()
                } ?: emptyList()
            trainingReviewList.addAll(currentBatch)
            // Offsets step 0, 50, 100 and so on. The loop stops only after a page comes back
            // empty, so every call ends with one query that returns no rows.
            offset += limit
        } while (currentBatch.isNotEmpty())
        return trainingReviewList
    }

    suspend fun getCprSocialMediaAutByType(type: CprSocialMediaAuthTypes): CprSocialMediaAuth? {
        // The type is passed as the string form of its GraphQL enum value.
        val response = graphileClient.query(GetCprSocialMediaAuthByTypeQuery(type.toGraphQl().toString()))
            .lanteNixExecute().lanteNixData()
        // Returns null when no auth record exists for the type.
        return response.cprGetSocialAuthByTypes?.let {
            CprSocialMediaAuth(
                id = it.id,
                token = it.token,
                refreshToken = it.refreshToken,
                type = it.type.toClientSide(),
                accountId = it.accountId,
            )
        }
    }

    suspend fun getTrainingReviewsStore(storeId: Int): List<TrainingStoreReview> {
        val response = graphileClient.query(GetSelectedReviewsTrainingStoreQuery(storeId))
            .lanteNixExecute().lanteNixData()
        // A missing list gives an empty result, not null.
        return response.reviewTrainingStores?.nodes?.map {
            TrainingStoreReview(
                trainingId = it.trainingId,
                storeId = it.storeId,
                response = it.response,
                active = it.active
            )
        } ?: listOf()
    }

    suspend fun createTrainingReviews(entity: TrainingReview) {
        // Only comment and rating are sent, and the response data is not read.
        graphileClient.mutation(
            CreateTrainingReviewsMutation(
                input = CreateReviewTrainingInput(
                    reviewTraining = ReviewTrainingInput(
                        comment = Optional.present(entity.comment),
                        rating = Optional.present(entity.rating),
                    )
                )
            )
        ).lanteNixExecute()
    }

    suspend fun createReview(entity: ReviewReview): String {
        // Unlike the presentIfNotNull fields, which are left out when null, a null defaultStatus
        // is sent as an explicit null. Throws NullPointerException if the payload or its
        // reviewReview comes back null.
        val createdReview = graphileClient.mutation(
            CreateReviewMutation(
                input = CreateReviewReviewInput(
                    reviewReview = ReviewReviewInput(
                        id = entity.id,
                        rating = Optional.present(entity.rating),
                        active = Optional.present(entity.active),
                        pageId = Optional.presentIfNotNull(entity.pageId),
                        comment = Optional.presentIfNotNull(entity.comment),
                        replyInfoId = Optional.presentIfNotNull(entity.replyInfoId),
                        reviewerInfoId = entity.reviewerInfoId,
                        storeId = Optional.presentIfNotNull(entity.storeId),
                        defaultStatus = Optional.present(entity.defaultStatus?.toGraphQl()),
                        reviewExternalDate = entity.reviewExternalDate,
                        type = entity.type.toGraphQl(),
                    )
                )
            )
        ).lanteNixExecute().lanteNixData().createReviewReview!!.reviewReview!!.id
        return createdReview
    }

    suspend fun getTrainingReviewsByIds(ids: List<String>): List<TrainingReview> {
        val trainingReviewList = mutableListOf<TrainingReview>()
        // A null reviewTrainings or nodes leaves the returned list empty.
        graphileClient.query(
            GetTrainingReviewsByIdsQuery(ids)
        ).lanteNixExecute().lanteNixData().reviewTrainings?.nodes?.let { nodes ->
            trainingReviewList.addAll(nodes.map { it.basicTrainingFragment.toClient() })
        }
        return trainingReviewList
    }

    companion object {
        private val logger = Logger(ReviewClient::class.simpleName!!)
    }

}
