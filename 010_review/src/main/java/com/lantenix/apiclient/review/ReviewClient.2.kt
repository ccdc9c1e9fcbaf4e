package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ConfigAi
import com.lantenix.client.model.review.ReviewAnalytics
import com.lantenix.client.model.review.ReviewOrganizationConfig
import com.lantenix.client.model.review.ReviewReply
import com.lantenix.client.model.review.ReviewReview
import com.lantenix.client.model.review.ReviewReviewer
import com.lantenix.client.model.review.ReviewStoreConfig
import com.lantenix.client.model.review.StoreReview
import com.lantenix.client.model.review.StoreReviewReply
import com.lantenix.client.model.review.toGraphQl
import com.lantenix.service.graphql.CreateOrUpdateReviewReviewMutation
import com.lantenix.service.graphql.CreateReviewConfigAiMutation
import com.lantenix.service.graphql.CreateStoreReviewMutation
import com.lantenix.service.graphql.CreateStoreReviewReplyMutation
import com.lantenix.service.graphql.InsertOrUpdateReviewAnalyticsInfoMutation
import com.lantenix.service.graphql.UpdateReviewConfigOrganizationMutation
import com.lantenix.service.graphql.UpdateReviewConfigStoreMutation
import com.lantenix.service.graphql.UpdateStoreReviewMutation
import com.lantenix.service.graphql.UpdateStoreReviewReplyMutation
import com.lantenix.service.graphql.type.CreateReviewConfigAiInput
import com.lantenix.service.graphql.type.CreateReviewStoreReplyInput
import com.lantenix.service.graphql.type.CreateReviewStoreReviewInput
import com.lantenix.service.graphql.type.InsertOrUpdateReviewAnalyticsInput
import com.lantenix.service.graphql.type.InsertOrUpdateReviewReviewInput
import com.lantenix.service.graphql.type.ReviewConfigAiInput
import com.lantenix.service.graphql.type.ReviewConfigOrganizationPatch
import com.lantenix.service.graphql.type.ReviewConfigStorePatch
import com.lantenix.service.graphql.type.ReviewStoreReplyInput
import com.lantenix.service.graphql.type.ReviewStoreReplyPatch
import com.lantenix.service.graphql.type.ReviewStoreReviewInput
import com.lantenix.service.graphql.type.ReviewStoreReviewPatch
import com.lantenix.service.graphql.type.UpdateReviewConfigOrganizationInput
import com.lantenix.service.graphql.type.UpdateReviewConfigStoreInput
import com.lantenix.service.graphql.type.UpdateReviewStoreReplyInput
import com.lantenix.service.graphql.type.UpdateReviewStoreReviewInput
import com.apollographql.apollo.api.Optional

/**
 * Maps review domain models onto GraphQL mutation inputs and runs each one through
 * lanteNixExecute. A result is returned only where a method reads it from the payload.
 */
class ReviewClient {

    /**
     * Upserts a review in a single mutation, together with its optional reviewer and reply.
     */
    suspend fun createOrUpdateReview(
        entity: ReviewReview,
        reviewer: ReviewReviewer? = null,
        reply: ReviewReply? = null
    ) {
        // Every field is wrapped in Optional.present, so a null value is sent as an explicit null
        // rather than omitted. Calling without reviewer or reply sends null reviewer name,
        // reviewer image, reply text and reply date. A null answeredBy is also sent as null
        // through the safe calls.
        graphileClient.mutation(
            CreateOrUpdateReviewReviewMutation(
                InsertOrUpdateReviewReviewInput(
                    id = Optional.present(entity.id),
                    pageId = Optional.present(entity.pageId),
                    storeId = Optional.present(entity.storeId),
                    rating = Optional.present(entity.rating),
                    comment = Optional.present(entity.comment),
                    defaultStatus = Optional.present(entity.defaultStatus.toString()),
                    reviewDate = Optional.present(entity.reviewExternalDate),
                    replyDate = Optional.present(reply?.replyDate),
                    type = Optional.present(entity.type.toGraphQl().toString()),
                    active = Optional.present(entity.active),
                    reviewReply = Optional.present(reply?.response),
                    initAnswered = Optional.present(entity.initAnswered),
                    reviewerName = Optional.present(reviewer?.name),
                    reviewerImageUrl = Optional.present(reviewer?.photoUrl),
                    answeredBy = entity.answeredBy.let { answeredBy ->
                        Optional.present(answeredBy?.toGraphQl()?.toString())
                    },
                    userAnsweredId = Optional.present(entity.userAnsweredId),
                )
            )
        ).lanteNixExecute()
    }

    suspend fun createOrUpdateReviewAnalytics(entity: ReviewAnalytics) {
        // All analytics fields are sent as present, nulls included. sentimentType goes through its
        // GraphQL enum and is sent in string form.
        graphileClient.mutation(
            InsertOrUpdateReviewAnalyticsInfoMutation(
                InsertOrUpdateReviewAnalyticsInput(
                    reviewId = Optional.present(entity.reviewId),
                    type = Optional.present(entity.sentimentType.toGraphQl().toString()),
                    summary = Optional.present(entity.summary),
                    score = Optional.present(entity.score),
                    highLights = Optional.present(entity.highLights),
                    expressions = Optional.present(entity.expressions),
                    criticisms = Optional.present(entity.criticisms),
                    suggestions = Optional.present(entity.suggestions),
                    emotions = Optional.present(entity.emotions)
                )
            )
        ).lanteNixExecute()
    }

    suspend fun createStoreReview(entity: StoreReview) {
        // storeId, reviewId and status are passed bare because the input type requires them. The
        // other fields are Optional and are sent even when their value is null.
        graphileClient.mutation(
            CreateStoreReviewMutation(
                CreateReviewStoreReviewInput(
                    store_review = ReviewStoreReviewInput(
                        storeId = entity.storeId,
                        reviewId = entity.reviewId,
                        pageId = Optional.present(entity.pageId),
                        scheduledDate = Optional.present(entity.scheduledDate),
                        attempt = Optional.present(entity.attempt),
                        status = entity.status.toGraphQl(),
                        message = Optional.present(entity.message),
                        storeResponseId = Optional.present(entity.storeReplyId)
                    )
                )
            )
        ).lanteNixExecute()
    }

    /**
     * Creates a reply row holding the response text and the tokens used to produce it.
     */
    suspend fun createStoreResponse(entity: StoreReviewReply) {
        // Nothing is returned, so the id of the new reply is not available here for a later
        // updateStoreResponse.
        graphileClient.mutation(
            CreateStoreReviewReplyMutation(
                CreateReviewStoreReplyInput(
                    store_review_response = ReviewStoreReplyInput(
                        response = entity.comment,
                        storeId = entity.storeId,
                        tokensUsed = Optional.present(entity.tokensUsed)
                    )
                )
            )
        ).lanteNixExecute()
    }

    suspend fun updateStoreResponse(entity: StoreReviewReply) {
        // The entity id must already be set, as for a reply created earlier. A null id makes the
        // !! throw NullPointerException before any request is sent.
        graphileClient.mutation(
            UpdateStoreReviewReplyMutation(
                UpdateReviewStoreReplyInput(
                    patch = ReviewStoreReplyPatch(
                        response = Optional.present(entity.comment),
                        tokensUsed = Optional.present(entity.tokensUsed)
                    ),
                    id = entity.id!!
                )
            )
        ).lanteNixExecute()
    }

    suspend fun updateStoreReview(entity: StoreReview) {
        // The row is matched by the storeId and reviewId pair, not by an id. Every patch field is
        // wrapped in present, so a null markAsContactedDate, ignoredDate or message is sent as an
        // explicit null rather than omitted.
        graphileClient.mutation(
            UpdateStoreReviewMutation(
                UpdateReviewStoreReviewInput(
                    patch = ReviewStoreReviewPatch(
                        pageId = Optional.present(entity.pageId),
                        scheduledDate = Optional.present(entity.scheduledDate),
                        attempt = Optional.present(entity.attempt),
                        status = Optional.present(entity.status.toGraphQl()),
                        message = Optional.present(entity.message),
                        markAsContactedDate = Optional.present(entity.markAsContactedDate),
                        ignoredDate = Optional.present(entity.ignoredDate),
                    ),
                    existStoreId = entity.storeId,
                    existReviewId = entity.reviewId
                )
            )
        ).lanteNixExecute()
    }

    /* Configurations */
    suspend fun createConfigAi(entity: ConfigAi): String {
        // Returns the id of the new AI config. The !! chain throws NullPointerException if the
        // payload or its reviewConfigAi node comes back null.
        return graphileClient.mutation(
            CreateReviewConfigAiMutation(
                input = CreateReviewConfigAiInput(
                    reviewConfigAi = ReviewConfigAiInput(
                        maxTokens = entity.maxTokens,
                        openAiAssistantId = entity.assistantId,
                        openAiTrainingText = entity.trainingText,
                        providerType = entity.providerType.toGraphQl()
                    )
                )
            )
        ).lanteNixExecute().lanteNixData().createReviewConfigAi!!.reviewConfigAi!!.id
    }

    suspend fun updateConfigOrganization(entity: ReviewOrganizationConfig): Int {
        // organizationId must be non-null, or the !! throws before the request. The returned Int
        // is the organizationId read back from the mutation payload, not the one passed in.
        return graphileClient.mutation(
            UpdateReviewConfigOrganizationMutation(
                input = UpdateReviewConfigOrganizationInput(
                    patch = ReviewConfigOrganizationPatch(
                        allowInternals = Optional.present(entity.allowInternals),
                        allowSocialMedia = Optional.present(entity.allowSocialMedia),
                        authType = Optional.present(entity.authType.toGraphQl()),
                        conversationStoresSummarySentimentId = Optional.present(entity.conversationStoresSummarySentimentId)
                    ),
                    organizationId = entity.organizationId!!
                )
            )
        ).lanteNixExecute().lanteNixData().updateReviewConfigOrganization!!.reviewConfigOrganization!!.organizationId
    }

    /**
     * Updates the per-store review config and returns nothing.
     */
    suspend fun updateConfigStore(entity: ReviewStoreConfig) {
        // The store config is matched by storeId. All eight patch fields are sent, so a partly
        // filled entity still sends nulls for every field it leaves empty.
        graphileClient.mutation(
            UpdateReviewConfigStoreMutation(
                input = UpdateReviewConfigStoreInput(
                    patch = ReviewConfigStorePatch(
                        setupFinished = Optional.present(entity.setupFinished),
                        threadId = Optional.present(entity.threadId),
                        requireAuthorization = Optional.present(entity.requireAuthorization),
                        conversationId = Optional.present(entity.conversationId),
                        reviewAnalyzerThreadId = Optional.present(entity.reviewAnalyzerThreadId),
                        reviewAnalyzerConversationId = Optional.present(entity.reviewAnalyzerConversationId),
                        conversationIdPhase1 = Optional.present(entity.conversationIdPhase1),
                        conversationIdPhase2 = Optional.present(entity.conversationIdPhase2)
                    ),
                    storeId = entity.storeId
                )
            )
        ).lanteNixExecute()
    }
}
