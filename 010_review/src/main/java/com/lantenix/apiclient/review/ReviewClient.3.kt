package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewOrganizationConfig
import com.lantenix.client.model.review.ReviewReview
import com.lantenix.client.model.review.ReviewStoreConfig
import com.lantenix.client.model.review.StoreReview
import com.lantenix.client.model.review.TrainingReview
import com.lantenix.client.model.review.TrainingStoreReview
import com.lantenix.client.model.review.toGraphQl
import com.lantenix.service.graphql.CreateOrUpdateReviewConfigOrganizationMutation
import com.lantenix.service.graphql.CreateOrUpdateReviewConfigStoreMutation
import com.lantenix.service.graphql.CreateOrUpdateReviewTrainingStoreMutation
import com.lantenix.service.graphql.CreateOrUpdateStoreReviewMutation
import com.lantenix.service.graphql.CreateTrainingStoreMutation
import com.lantenix.service.graphql.GetSelectedIdsReviewsStoreQuery
import com.lantenix.service.graphql.GetSelectedReviewsStoreQuery
import com.lantenix.service.graphql.UpdateReviewMutation
import com.lantenix.service.graphql.UpdateTrainingReviewsMutation
import com.lantenix.service.graphql.UpdateTrainingStoreMutation
import com.lantenix.service.graphql.type.CreateReviewTrainingStoreInput
import com.lantenix.service.graphql.type.InsertOrUpdateReviewConfigOrganizationInput
import com.lantenix.service.graphql.type.InsertOrUpdateReviewConfigStoreInput
import com.lantenix.service.graphql.type.InsertOrUpdateReviewTrainingStoresInput
import com.lantenix.service.graphql.type.InsertOrUpdateStoreReviewInput
import com.lantenix.service.graphql.type.ReviewReviewPatch
import com.lantenix.service.graphql.type.ReviewTrainingPatch
import com.lantenix.service.graphql.type.ReviewTrainingStoreInput
import com.lantenix.service.graphql.type.ReviewTrainingStorePatch
import com.lantenix.service.graphql.type.UpdateReviewReviewInput
import com.lantenix.service.graphql.type.UpdateReviewTrainingInput
import com.lantenix.service.graphql.type.UpdateReviewTrainingStoreInput
import com.apollographql.apollo.api.Optional

// Suspending functions that send review, training store and review config
// mutations and queries through the Graphile Apollo client, and read the
// selected review results back.
class ReviewClient {

    /**
     * Each field is wrapped in Optional.present, so a null in the entity is sent as an explicit
     * null and clears that column. Optional.absent would leave the column untouched instead. Every
     * call therefore overwrites all four fields.
     */
    suspend fun updateReview(entity: ReviewReview) {
        graphileClient.mutation(
            UpdateReviewMutation(
                UpdateReviewReviewInput(
                    id = entity.id,
                    reviewReviewPatch = ReviewReviewPatch(
                        reviewExternalDate = Optional.present(entity.reviewExternalDate),
                        rating = Optional.present(entity.rating),
                        comment = Optional.present(entity.comment),
                        active = Optional.present(entity.active)
                    )
                )
            )
        ).lanteNixExecute()
    }

    suspend fun updateTrainingReviews(entity: TrainingReview) {
        graphileClient.mutation(
            UpdateTrainingReviewsMutation(
                UpdateReviewTrainingInput(
                    id = entity.id,
                    reviewTrainingPatch = ReviewTrainingPatch(
                        instruction = Optional.present(entity.comment),
                        question = Optional.present(entity.rating),
                    )
                )
            )
        ).lanteNixExecute()
    }

    /**
     * The result is an empty list when the connection or its nodes are null.
     */
    suspend fun getSelectedReviewsIdsStore(storeId: Int): List<String> {
        val response = graphileClient.query(
            GetSelectedIdsReviewsStoreQuery(storeId = storeId)
        ).lanteNixExecute().lanteNixData()
        return response.reviewReviewsStores?.nodes?.map { it.reviewId } ?: emptyList()
    }

    suspend fun getSelectedReviewsStore(storeId: Int): List<ReviewReview> {
        val response = graphileClient.query(
            GetSelectedReviewsStoreQuery(storeId = storeId)
        ).lanteNixExecute().lanteNixData()
        // The `!!` makes the whole call throw if any node comes back without its review, rather
        // than skipping that node. The result is an empty list when the connection or its nodes
        // are null.
        return response.reviewReviewsStores?.nodes?.map { it.review!!.reviewFragment.toClient() } ?: emptyList()
    }

    /**
     * storeId, trainingId and content are passed as plain values, not Optional. Only active is
     * wrapped.
     */
    suspend fun createTrainingReviewsStore(entity: TrainingStoreReview) {
        graphileClient.mutation(
            CreateTrainingStoreMutation(
                CreateReviewTrainingStoreInput(
                    reviewTrainingStore = ReviewTrainingStoreInput(
                        storeId = entity.storeId,
                        trainingId = entity.trainingId,
                        content = entity.response,
                        active = Optional.present(entity.active)
                    )
                )
            )
        ).lanteNixExecute()
    }

    /**
     * All four fields are sent as present, so a null response or active is stored as null on both
     * insert and update.
     */
    suspend fun createOrUpdateTrainingStore(entity: TrainingStoreReview) {
        graphileClient.mutation(
            CreateOrUpdateReviewTrainingStoreMutation(
                InsertOrUpdateReviewTrainingStoresInput(
                    storeId = Optional.present(entity.storeId),
                    trainingId = Optional.present(entity.trainingId),
                    content = Optional.present(entity.response),
                    active = Optional.present(entity.active)
                )
            )
        ).lanteNixExecute()
    }

    /**
     * Every field is sent as present, so a null in the entity overwrites the stored config value
     * rather than keeping it.
     */
    suspend fun createOrUpdateReviewConfigStore(entity: ReviewStoreConfig) {
        graphileClient.mutation(
            CreateOrUpdateReviewConfigStoreMutation(
                InsertOrUpdateReviewConfigStoreInput(
                    storeId = Optional.present(entity.storeId),
                    threadId = Optional.present(entity.threadId),
                    reviewAnalyzerThreadId = Optional.present(entity.reviewAnalyzerThreadId),
                    setupFinished = Optional.present(entity.setupFinished),
                    requireAuthorization = Optional.present(entity.requireAuthorization),
                    configOrganizationId = Optional.present(entity.configOrganizationId),
                    threadIdPhase1 = Optional.present(entity.threadIdPhase1),
                    threadIdPhase2 = Optional.present(entity.threadIdPhase2),
                    responsePatterns = Optional.present(entity.responsePatterns),
                    lastAccess = Optional.present(entity.lastAccess),
                    conversationId = Optional.present(entity.conversationId),
                    reviewAnalyzerConversationId = Optional.present(entity.reviewAnalyzerConversationId),
                    conversationIdPhase1 = Optional.present(entity.conversationIdPhase1),
                    conversationIdPhase2 = Optional.present(entity.conversationIdPhase2)
                )
            )
        ).lanteNixExecute()
    }

    /**
     * authType and customBehaviourType go through toGraphQl and are sent as their string form,
     * because the input takes them as text. Every field uses Optional.present, so a null entity
     * value is written as null.
     */
    suspend fun createOrUpdateReviewConfigOrganization(entity: ReviewOrganizationConfig) {
        graphileClient.mutation(
            CreateOrUpdateReviewConfigOrganizationMutation(
                InsertOrUpdateReviewConfigOrganizationInput(
                    organizationId = Optional.present(entity.organizationId),
                    allowInternals = Optional.present(entity.allowInternals),
                    allowSocialMedia = Optional.present(entity.allowSocialMedia),
                    authType = Optional.present(entity.authType.toGraphQl().toString()),
                    customBehaviourType = Optional.present(entity.customBehaviourType.toGraphQl().toString()),
                    threadStoresSummarySentimentId = Optional.present(entity.threadStoresSummarySentimentId),
                    defaultPatternsResponse = Optional.present(entity.defaultPatternsResponse),
                    defaultSocialMediaAccount = Optional.present(entity.defaultSocialMediaAccount),
                    conversationStoresSummarySentimentId = Optional.present(entity.conversationStoresSummarySentimentId)
                )
            )
        ).lanteNixExecute()
    }

    /**
     * tokensUsed and responseExternalId are read from storeReply. When storeReply is null, both
     * are sent as explicit nulls, so an upsert without a reply clears any stored values. status
     * goes through toGraphQl and is sent as its string form.
     */
    suspend fun createOrUpdateStoreReview(entity: StoreReview) {
        graphileClient.mutation(
            CreateOrUpdateStoreReviewMutation(
                InsertOrUpdateStoreReviewInput(
                    storeId = Optional.present(entity.storeId),
                    reviewId = Optional.present(entity.reviewId),
                    pageId = Optional.present(entity.pageId),
                    scheduledDate = Optional.present(entity.scheduledDate),
                    attempt = Optional.present(entity.attempt),
                    status = Optional.present(entity.status.toGraphQl().toString()),
                    tokensUsed = Optional.present(entity.storeReply?.tokensUsed),
                    responseContent = Optional.present(entity.message),
                    responseExternalId = Optional.present(entity.storeReply?.comment),
                    ignoredDate = Optional.present(entity.ignoredDate),
                    publishedDate = Optional.present(entity.publishedDate),
                    markAsContactedDate = Optional.present(entity.markAsContactedDate)
                )
            )
        ).lanteNixExecute()
    }

    /**
     * The row is addressed by storeId and trainingId together. Only content and active are
     * patched, and a null response is written as null.
     */
    suspend fun updateTrainingReviewsStore(entity: TrainingStoreReview) {
        graphileClient.mutation(
            UpdateTrainingStoreMutation(
                UpdateReviewTrainingStoreInput(
                    storeId = entity.storeId,
                    trainingId = entity.trainingId,
                    reviewTrainingStorePatch = ReviewTrainingStorePatch(
                        content = Optional.present(entity.response),
                        active = Optional.present(entity.active)
                    )
                )
            )
        ).lanteNixExecute()
    }

}
