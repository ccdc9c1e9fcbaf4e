/*
 * Wraps the review service's GraphQL API. ReviewClient builds Apollo queries and mutations from
 * client model objects and sends them through the graphileClient of the injected
 * GraphileApiClient. It maps the returned fragments back to client models with the top-level
 * extension functions after the class. Each call passes its response through lanteNixExecute, and
 * through lanteNixData before reading fields, except the website config lookup. List readers
 * either send one request or loop over offset pages until an empty page arrives, keeping every row
 * in memory. The notification setup selects or creates the e-mail, SMS and website configs, links
 * them to the store and then reads the full settings back.
 */
package com.lantenix.apiclient.review

import com.apollographql.apollo.api.Optional
import com.devit.logger.Logger
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.core.StoreReviewInfo
import com.lantenix.client.model.cpr.CprSocialMediaAuth
import com.lantenix.client.model.cpr.CprSocialMediaAuthTypes
import com.lantenix.client.model.cpr.toClientSide
import com.lantenix.client.model.cpr.toGraphQl
import com.lantenix.client.model.review.ConfigAi
import com.lantenix.client.model.review.CprReviewTicketInfo
import com.lantenix.client.model.review.ReviewActivityFeed
import com.lantenix.client.model.review.ReviewAnalytic
import com.lantenix.client.model.review.ReviewAnalytics
import com.lantenix.client.model.review.ReviewAnsweredBy
import com.lantenix.client.model.review.ReviewEmailConfig
import com.lantenix.client.model.review.ReviewEmailStatus
import com.lantenix.client.model.review.ReviewFilters
import com.lantenix.client.model.review.ReviewOpenAiContextMigration
import com.lantenix.client.model.review.ReviewOrganizationConfig
import com.lantenix.client.model.review.ReviewOrganizationConfigNotifications
import com.lantenix.client.model.review.ReviewRecipientClient
import com.lantenix.client.model.review.ReviewRecipientEmail
import com.lantenix.client.model.review.ReviewRecipientNotificationMonthlyStoreRecord
import com.lantenix.client.model.review.ReviewRecipientOriginLocationTypes
import com.lantenix.client.model.review.ReviewRecipientSms
import com.lantenix.client.model.review.ReviewReply
import com.lantenix.client.model.review.ReviewResponse
import com.lantenix.client.model.review.ReviewReview
import com.lantenix.client.model.review.ReviewReviewAnalytics
import com.lantenix.client.model.review.ReviewReviewStatus
import com.lantenix.client.model.review.ReviewReviewTypes
import com.lantenix.client.model.review.ReviewReviewer
import com.lantenix.client.model.review.ReviewSentRecipientClientStatus
import com.lantenix.client.model.review.ReviewSentimentTypes
import com.lantenix.client.model.review.ReviewSmsConfig
import com.lantenix.client.model.review.ReviewSmsStatus
import com.lantenix.client.model.review.ReviewStarAnalytic
import com.lantenix.client.model.review.ReviewStatusAnalytic
import com.lantenix.client.model.review.ReviewStoreConfig
import com.lantenix.client.model.review.ReviewStoreConfigNotifications
import com.lantenix.client.model.review.ReviewStoreReview
import com.lantenix.client.model.review.ReviewWebsiteConfig
import com.lantenix.client.model.review.StoreReview
import com.lantenix.client.model.review.StoreReviewInfoReply
import com.lantenix.client.model.review.StoreReviewReply
import com.lantenix.client.model.review.StoreReviewRequestInfo
import com.lantenix.client.model.review.StoreReviewStarInfo
import com.lantenix.client.model.review.StoreSocialMediaPageReport
import com.lantenix.client.model.review.StoreSocialMediaPageReviewFilters
import com.lantenix.client.model.review.StoreStoreReview
import com.lantenix.client.model.review.StoreStoreReviewFilters
import com.lantenix.client.model.review.StoreStoreReviewInfo
import com.lantenix.client.model.review.TrainingReview
import com.lantenix.client.model.review.TrainingStoreReview
import com.lantenix.client.model.review.toClient
import com.lantenix.client.model.review.toClientSide
import com.lantenix.client.model.review.toGraphQl
import com.lantenix.client.model.review.toReviewReviewStatus
import com.lantenix.service.graphql.CreateActivityFeedMutation
import com.lantenix.service.graphql.CreateOrUpdateReviewConfigOrganizationMutation
import com.lantenix.service.graphql.CreateOrUpdateReviewConfigStoreMutation
import com.lantenix.service.graphql.CreateOrUpdateReviewReviewMutation
import com.lantenix.service.graphql.CreateOrUpdateReviewTrainingMutation
import com.lantenix.service.graphql.CreateOrUpdateReviewTrainingStoreMutation
import com.lantenix.service.graphql.CreateOrUpdateStoreReviewMutation
import com.lantenix.service.graphql.CreateReviewConfigAiMutation
import com.lantenix.service.graphql.CreateReviewMutation
import com.lantenix.service.graphql.CreateReviewRecipientClientMutation
import com.lantenix.service.graphql.CreateReviewRecipientEmailMutation
import com.lantenix.service.graphql.CreateReviewRecipientNotificationMonthlyRecordStoreMutation
import com.lantenix.service.graphql.CreateReviewRecipientSmsMutation
import com.lantenix.service.graphql.CreateReviewResponseMutation
import com.lantenix.service.graphql.CreateReviewReviewerMutation
import com.lantenix.service.graphql.CreateReviewsStoreMutation
import com.lantenix.service.graphql.CreateStoreReviewMutation
import com.lantenix.service.graphql.CreateStoreReviewReplyMutation
import com.lantenix.service.graphql.CreateTrainingReviewsMutation
import com.lantenix.service.graphql.CreateTrainingStoreMutation
import com.lantenix.service.graphql.DeleteReviewsStoreMutation
import com.lantenix.service.graphql.GetAllReviewConfigOrganizationsQuery
import com.lantenix.service.graphql.GetAllSetupConfigQuery
import com.lantenix.service.graphql.GetConfigStoreByIdQuery
import com.lantenix.service.graphql.GetConfigStoreByQuery
import com.lantenix.service.graphql.GetConfigStoresWithoutTrainingSavedQuery
import com.lantenix.service.graphql.GetCprSocialMediaAuthByTypeQuery
import com.lantenix.service.graphql.GetLastStoreReviewByStoresQuery
import com.lantenix.service.graphql.GetOpenAiContextMigrationStatusQuery
import com.lantenix.service.graphql.GetReviewConfigEmailByStoreIdQuery
import com.lantenix.service.graphql.GetReviewConfigNotificationsByStoreIdQuery
import com.lantenix.service.graphql.GetReviewConfigNotificationsByStoresIdsQuery
import com.lantenix.service.graphql.GetReviewConfigOrganizationQuery
import com.lantenix.service.graphql.GetReviewConfigOrganizationsQuery
import com.lantenix.service.graphql.GetReviewConfigSMSByStoreIdQuery
import com.lantenix.service.graphql.GetReviewConfigWebsiteByStoreIdQuery
import com.lantenix.service.graphql.GetReviewFullConfigNotificationsByStoreIdQuery
import com.lantenix.service.graphql.GetReviewRecipientClientByIdQuery
import com.lantenix.service.graphql.GetReviewRecipientClientByTicketQuery
import com.lantenix.service.graphql.GetReviewRecipientClientFilterQuery
import com.lantenix.service.graphql.GetReviewRecipientEmailByMessageIdQuery
import com.lantenix.service.graphql.GetReviewRecipientNotificationMonthlyRecordStoreQuery
import com.lantenix.service.graphql.GetReviewsByIdsQuery
import com.lantenix.service.graphql.GetReviewsByPagesIdsQuery
import com.lantenix.service.graphql.GetReviewsStoreReviewsByStoreQuery
import com.lantenix.service.graphql.GetReviewsWithStoreReviewByIdQuery
import com.lantenix.service.graphql.GetSelectedIdsReviewsStoreQuery
import com.lantenix.service.graphql.GetSelectedReviewsStoreQuery
import com.lantenix.service.graphql.GetSelectedReviewsTrainingStoreQuery
import com.lantenix.service.graphql.GetStoresConfigByConfigOrganizationQuery
import com.lantenix.service.graphql.GetStoresReviewsByStoresIdsQuery
import com.lantenix.service.graphql.GetStoresReviewsReplyInfoQuery
import com.lantenix.service.graphql.GetStoresReviewsRequestsInfoQuery
import com.lantenix.service.graphql.GetStoresReviewsStarInfoQuery
import com.lantenix.service.graphql.GetStoresReviewsWithReviewAnalyticsQuery
import com.lantenix.service.graphql.GetStoresSocialMediaPagesQuery
import com.lantenix.service.graphql.GetStoresWithStoreReviewConfigQuery
import com.lantenix.service.graphql.GetTrainingReviewsByIdsQuery
import com.lantenix.service.graphql.GetTrainingReviewsQuery
import com.lantenix.service.graphql.InsertOrSelectReviewConfigEmailMutation
import com.lantenix.service.graphql.InsertOrSelectReviewConfigOrganizationMutation
import com.lantenix.service.graphql.InsertOrSelectReviewConfigSmsMutation
import com.lantenix.service.graphql.InsertOrSelectReviewConfigWebPageMutation
import com.lantenix.service.graphql.InsertOrUpdateReviewAnalyticsInfoMutation
import com.lantenix.service.graphql.InsertOrUpdateReviewStoreConfigNotificationMutation
import com.lantenix.service.graphql.SearchReviewStarAnalyticsQuery
import com.lantenix.service.graphql.SearchReviewStatusAnalyticsQuery
import com.lantenix.service.graphql.UpdateReviewConfigEmailMutation
import com.lantenix.service.graphql.UpdateReviewConfigOrganizationMutation
import com.lantenix.service.graphql.UpdateReviewConfigSmsMutation
import com.lantenix.service.graphql.UpdateReviewConfigStoreMutation
import com.lantenix.service.graphql.UpdateReviewConfigWebsiteMutation
import com.lantenix.service.graphql.UpdateReviewMutation
import com.lantenix.service.graphql.UpdateReviewRecipientClientMutation
import com.lantenix.service.graphql.UpdateReviewRecipientEmailMutation
import com.lantenix.service.graphql.UpdateReviewRecipientNotificationConfigStoresMutation
import com.lantenix.service.graphql.UpdateReviewRecipientNotificationMonthlyRecordStoreMutation
import com.lantenix.service.graphql.UpdateReviewReviewerMutation
import com.lantenix.service.graphql.UpdateStoreReviewMutation
import com.lantenix.service.graphql.UpdateStoreReviewReplyMutation
import com.lantenix.service.graphql.UpdateTrainingReviewsMutation
import com.lantenix.service.graphql.UpdateTrainingStoreMutation
import com.lantenix.service.graphql.UpsertOpenAiContextMigrationMutation
import com.lantenix.service.graphql.fragment.RawActivityFeedFragment
import com.lantenix.service.graphql.fragment.RawOrganizationConfigFragment
import com.lantenix.service.graphql.fragment.RawReviewFragment
import com.lantenix.service.graphql.fragment.RawStoreReviewFragment
import com.lantenix.service.graphql.fragment.RawStoreSetupConfigFragment
import com.lantenix.service.graphql.fragment.ReviewConfigEmailFragment
import com.lantenix.service.graphql.fragment.ReviewConfigSmsFragment
import com.lantenix.service.graphql.fragment.ReviewConfigWebsitesFragment
import com.lantenix.service.graphql.fragment.ReviewFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientClientFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientClientWithTicketInfoFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientConfigNotificationFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientConfigNotificationWithAllConfigsFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientEmailFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientFullNotificationClientFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientNotificationMonthlyRecordStoreFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientOrganizationConfigNotificationFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientOrganizationConfigNotificationWithAllConfigsFragment
import com.lantenix.service.graphql.fragment.ReviewRecipientSmsFragment
import com.lantenix.service.graphql.fragment.ReviewWithReviewAnalyticsInfoFragment
import com.lantenix.service.graphql.fragment.StoreReviewFragment
import com.lantenix.service.graphql.fragment.StoreReviewInfoFragment
import com.lantenix.service.graphql.fragment.StoreReviewRatingInfoFragment
import com.lantenix.service.graphql.fragment.StoreReviewReplyInfoFragment
import com.lantenix.service.graphql.fragment.StoreReviewRequestInfoFragment
import com.lantenix.service.graphql.fragment.StoreSetupConfigFragment
import com.lantenix.service.graphql.fragment.StoreSetupConfigWithLastActivityFragment
import com.lantenix.service.graphql.fragment.StoreSocialMediaPageReportsFragment
import com.lantenix.service.graphql.type.CreateReviewActivityFeedInput
import com.lantenix.service.graphql.type.CreateReviewConfigAiInput
import com.lantenix.service.graphql.type.CreateReviewInfoReplyInput
import com.lantenix.service.graphql.type.CreateReviewInfoReviewerInput
import com.lantenix.service.graphql.type.CreateReviewRecipientClientInput
import com.lantenix.service.graphql.type.CreateReviewRecipientEmailInput
import com.lantenix.service.graphql.type.CreateReviewRecipientNotificationMonthlyRecordStoreInput
import com.lantenix.service.graphql.type.CreateReviewRecipientSmInput
import com.lantenix.service.graphql.type.CreateReviewReviewInput
import com.lantenix.service.graphql.type.CreateReviewReviewsStoreInput
import com.lantenix.service.graphql.type.CreateReviewStoreReplyInput
import com.lantenix.service.graphql.type.CreateReviewStoreReviewInput
import com.lantenix.service.graphql.type.CreateReviewTrainingInput
import com.lantenix.service.graphql.type.CreateReviewTrainingStoreInput
import com.lantenix.service.graphql.type.DeleteReviewReviewsStoreInput
import com.lantenix.service.graphql.type.InsertOrSelectReviewConfigOrganizationInput
import com.lantenix.service.graphql.type.InsertOrUpdateReviewAnalyticsInput
import com.lantenix.service.graphql.type.InsertOrUpdateReviewConfigOrganizationInput
import com.lantenix.service.graphql.type.InsertOrUpdateReviewConfigStoreInput
import com.lantenix.service.graphql.type.InsertOrUpdateReviewReviewInput
import com.lantenix.service.graphql.type.InsertOrUpdateReviewTrainingInput
import com.lantenix.service.graphql.type.InsertOrUpdateReviewTrainingStoresInput
import com.lantenix.service.graphql.type.InsertOrUpdateStoreReviewInput
import com.lantenix.service.graphql.type.ReviewActivityFeedInput
import com.lantenix.service.graphql.type.ReviewConfigAiInput
import com.lantenix.service.graphql.type.ReviewConfigEmailPatch
import com.lantenix.service.graphql.type.ReviewConfigOrganizationPatch
import com.lantenix.service.graphql.type.ReviewConfigSmPatch
import com.lantenix.service.graphql.type.ReviewConfigStorePatch
import com.lantenix.service.graphql.type.ReviewConfigWebsitePatch
import com.lantenix.service.graphql.type.ReviewInfoReplyInput
import com.lantenix.service.graphql.type.ReviewInfoReviewerInput
import com.lantenix.service.graphql.type.ReviewInfoReviewerPatch
import com.lantenix.service.graphql.type.ReviewRecipientClientInput
import com.lantenix.service.graphql.type.ReviewRecipientClientPatch
import com.lantenix.service.graphql.type.ReviewRecipientEmailInput
import com.lantenix.service.graphql.type.ReviewRecipientEmailPatch
import com.lantenix.service.graphql.type.ReviewRecipientNotificationMonthlyRecordStoreInput
import com.lantenix.service.graphql.type.ReviewRecipientNotificationMonthlyRecordStorePatch
import com.lantenix.service.graphql.type.ReviewRecipientSmInput
import com.lantenix.service.graphql.type.ReviewRecipientStoreConfigNotificationPatch
import com.lantenix.service.graphql.type.ReviewReviewInput
import com.lantenix.service.graphql.type.ReviewReviewPatch
import com.lantenix.service.graphql.type.ReviewReviewsStoreInput
import com.lantenix.service.graphql.type.ReviewStoreReplyInput
import com.lantenix.service.graphql.type.ReviewStoreReplyPatch
import com.lantenix.service.graphql.type.ReviewStoreReviewInput
import com.lantenix.service.graphql.type.ReviewStoreReviewPatch
import com.lantenix.service.graphql.type.ReviewTrainingInput
import com.lantenix.service.graphql.type.ReviewTrainingPatch
import com.lantenix.service.graphql.type.ReviewTrainingStoreInput
import com.lantenix.service.graphql.type.ReviewTrainingStorePatch
import com.lantenix.service.graphql.type.UpdateReviewConfigEmailInput
import com.lantenix.service.graphql.type.UpdateReviewConfigOrganizationInput
import com.lantenix.service.graphql.type.UpdateReviewConfigSmInput
import com.lantenix.service.graphql.type.UpdateReviewConfigStoreInput
import com.lantenix.service.graphql.type.UpdateReviewConfigWebsiteInput
import com.lantenix.service.graphql.type.UpdateReviewInfoReviewerInput
import com.lantenix.service.graphql.type.UpdateReviewRecipientClientInput
import com.lantenix.service.graphql.type.UpdateReviewRecipientEmailInput
import com.lantenix.service.graphql.type.UpdateReviewRecipientNotificationMonthlyRecordStoreInput
import com.lantenix.service.graphql.type.UpdateReviewRecipientStoreConfigNotificationInput
import com.lantenix.service.graphql.type.UpdateReviewReviewInput
import com.lantenix.service.graphql.type.UpdateReviewStoreReplyInput
import com.lantenix.service.graphql.type.UpdateReviewStoreReviewInput
import com.lantenix.service.graphql.type.UpdateReviewTrainingInput
import com.lantenix.service.graphql.type.UpdateReviewTrainingStoreInput
import com.lantenix.service.graphql.type.UpsertOpenAiContextMigrationInput
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.Instant

class ReviewClient(
    private val graphileApiClient: GraphileApiClient
) {

    /**
     * The custom getter is evaluated on each access, so every call uses whatever graphileClient
     * the GraphileApiClient exposes at that moment instead of a value captured at construction.
     * Being internal, it stays visible to the rest of the module.
     */
    internal val graphileClient get() = graphileApiClient.graphileClient

    // Pages through all training reviews until an empty page is returned
    suspend fun getAllTrainingReviews(): List<TrainingReview> {
        val limit = DEFAULT_LIMIT
        var offset = 0
        val trainingReviewList = mutableListOf<TrainingReview>()
        // The request is sent before the emptiness test. With 120 trainings and a limit of 50, it
        // asks at offsets 0, 50, 100 and 150. The fourth, empty page adds nothing and ends the
        // loop, so the number of requests is always one more than the number of non-empty pages.
        do {
            // A missing reviewTrainings object or nodes list becomes an empty list, so it ends the
            // loop the same way an empty page does.
            val currentBatch = graphileClient.query(GetTrainingReviewsQuery(limit, offset))
                .lanteNixExecute().lanteNixData().reviewTrainings?.nodes?.map { trainingReview ->
                    trainingReview.basicTrainingFragment.toClient()
                } ?: emptyList()
            trainingReviewList.addAll(currentBatch)
            offset += limit
        } while (currentBatch.isNotEmpty())
        return trainingReviewList
    }

    /**
     * The type goes out as the string form of its GraphQL enum. Null is returned when the response
     * holds no matching record. Otherwise a CprSocialMediaAuth is built from the id, both tokens,
     * the account id and the type converted back to the client enum.
     */
    suspend fun getCprSocialMediaAutByType(type: CprSocialMediaAuthTypes): CprSocialMediaAuth? {
        val response = graphileClient.query(GetCprSocialMediaAuthByTypeQuery(type.toGraphQl().toString()))
            .lanteNixExecute().lanteNixData()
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

    /**
     * Reads the training rows selected for one store in a single request, without paging. A null
     * list becomes an empty list, and each row becomes a TrainingStoreReview with its trainingId,
     * storeId, response text and active flag.
     */
    suspend fun getTrainingReviewsStore(storeId: Int): List<TrainingStoreReview> {
        val response = graphileClient.query(GetSelectedReviewsTrainingStoreQuery(storeId))
            .lanteNixExecute().lanteNixData()
        return response.reviewTrainingStores?.nodes?.map {
            TrainingStoreReview(
                trainingId = it.trainingId,
                storeId = it.storeId,
                response = it.response,
                active = it.active
            )
        } ?: listOf()
    }

    /**
     * Inserts a training review with only its comment and rating. The id is not sent and nothing
     * is read back from the response, so the caller does not learn the new row's id from this
     * method.
     */
    suspend fun createTrainingReviews(entity: TrainingReview) {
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

    /**
     * Two kinds of Optional are mixed here. presentIfNotNull leaves pageId, comment, replyInfoId
     * and storeId out of the input when they are null. Optional.present on defaultStatus sends an
     * explicit null when there is no status. The created row's id is returned, and a response
     * without createReviewReview or reviewReview throws NullPointerException.
     */
    suspend fun createReview(entity: ReviewReview): String {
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

    /**
     * Sends one request for all ids, without paging. Ids with no row are simply absent from the
     * result, and the order follows the response nodes rather than the input list.
     */
    suspend fun getTrainingReviewsByIds(ids: List<String>): List<TrainingReview> {
        val trainingReviewList = mutableListOf<TrainingReview>()
        graphileClient.query(
            GetTrainingReviewsByIdsQuery(ids)
        ).lanteNixExecute().lanteNixData().reviewTrainings?.nodes?.let { nodes ->
            trainingReviewList.addAll(nodes.map { it.basicTrainingFragment.toClient() })
        }
        return trainingReviewList
    }

    /**
     * Every field is wrapped in Optional.present, so null values are sent as explicit nulls rather
     * than omitted. This includes the reviewer and reply fields when those arguments are left out.
     * defaultStatus is sent as the client enum's toString, whereas type and answeredBy go through
     * toGraphQl first. Nothing is read back.
     */
    suspend fun createOrUpdateReview(
        entity: ReviewReview,
        reviewer: ReviewReviewer? = null,
        reply: ReviewReply? = null
    ) {
        graphileClient.mutation(
            CreateOrUpdateReviewReviewMutation(
                InsertOrUpdateReviewReviewInput(
                    id = Optional.present(entity.id),
                    pageId = Optional.present(entity.pageId),
                    storeId = Optional.present(entity.storeId),
                    rating = Optional.present(entity.rating),
                    comment = Optional.present(entity.comment),
                    defaultStatus = Optional.present(entity.defaultStatus?.toString()),
                    reviewDate = Optional.present(entity.reviewExternalDate),
                    replyDate = Optional.present(reply?.externalReplyDate),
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

    /**
     * Writes one review's analytics row, keyed by reviewId. The sentiment type travels as the
     * string of its GraphQL enum. The highlight, expression, criticism, suggestion and emotion
     * lists are passed as they are, and every value is present, so nulls are sent explicitly.
     */
    suspend fun createOrUpdateReviewAnalytics(entity: ReviewAnalytics) {
        graphileClient.mutation(
            InsertOrUpdateReviewAnalyticsInfoMutation(
                InsertOrUpdateReviewAnalyticsInput(
                    reviewId = Optional.present(entity.reviewId),
                    type = Optional.present(entity.sentimentType.toGraphQl().toString()),
                    summary = Optional.present(entity.summary),
                    score = Optional.present(entity.score),
                    highLights = Optional.present(entity.highlights),
                    expressions = Optional.present(entity.expressions),
                    criticisms = Optional.present(entity.criticisms),
                    suggestions = Optional.present(entity.suggestions),
                    emotions = Optional.present(entity.emotions)
                )
            )
        ).lanteNixExecute()
    }

    /**
     * Creates the row that ties a review to a store, with its scheduling fields. storeId, reviewId
     * and status are required inputs. pageId, scheduledDate, attempt, message and storeReplyId are
     * sent as present values even when null.
     */
    suspend fun createStoreReview(entity: StoreReview) {
        graphileClient.mutation(
            CreateStoreReviewMutation(
                CreateReviewStoreReviewInput(
                    reviewStoreReview = ReviewStoreReviewInput(
                        storeId = entity.storeId,
                        reviewId = entity.reviewId,
                        pageId = Optional.present(entity.pageId),
                        scheduledDate = Optional.present(entity.scheduledDate),
                        attempt = Optional.present(entity.attempt),
                        status = entity.status.toGraphQl(),
                        message = Optional.present(entity.message),
                        storeReplyId = Optional.present(entity.storeReplyId)
                    )
                )
            )
        ).lanteNixExecute()
    }

    /**
     * Creates a stored reply for a store with its text and token count. The review it answers is
     * not part of this input, and the new reply's id is not returned.
     */
    suspend fun createStoreResponse(entity: StoreReviewReply) {
        graphileClient.mutation(
            CreateStoreReviewReplyMutation(
                CreateReviewStoreReplyInput(
                    reviewStoreReply = ReviewStoreReplyInput(
                        response = entity.comment,
                        storeId = entity.storeId,
                        tokensUsed = Optional.present(entity.tokensUsed)
                    )
                )
            )
        ).lanteNixExecute()
    }

    /**
     * The reply's id is asserted non-null while the input is built, so a StoreReviewReply without
     * an id throws NullPointerException before any request is sent. Only the text and the token
     * count are patched.
     */
    suspend fun updateStoreResponse(entity: StoreReviewReply) {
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

    /**
     * Patches the store review found by its storeId and reviewId pair. storeReplyId and
     * publishedDate are not part of this patch; createOrUpdateStoreReview does carry
     * publishedDate.
     */
    suspend fun updateStoreReview(entity: StoreReview) {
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
                    storeId = entity.storeId,
                    reviewId = entity.reviewId
                )
            )
        ).lanteNixExecute()
    }

    /* Configurations */
    suspend fun createConfigAi(entity: ConfigAi): String {
        // Returns the new AI config's id. maxTokens, the assistant id, the training text and the
        // provider type are all required inputs. A response lacking the created config throws
        // NullPointerException.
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

    /**
     * Patches the organization config keyed by organizationId, which is asserted non-null, so a
     * missing id throws before sending. The returned Int is the organizationId read from the
     * response. customBehaviourType and the default patterns are not part of this patch.
     */
    suspend fun updateConfigOrganization(entity: ReviewOrganizationConfig): Int {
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
     * Patches the store config keyed by storeId. The client's threadSentimentAnalyzerId is written
     * as reviewAnalyzerThreadId. threadIdPhase1, threadIdPhase2, configOrganizationId,
     * responsePatterns and lastAccessDate are not sent here; createOrUpdateReviewConfigStore sends
     * them.
     */
    suspend fun updateConfigStore(entity: ReviewStoreConfig) {
        graphileClient.mutation(
            UpdateReviewConfigStoreMutation(
                input = UpdateReviewConfigStoreInput(
                    patch = ReviewConfigStorePatch(
                        setupFinished = Optional.present(entity.setupFinished),
                        threadId = Optional.present(entity.threadId),
                        requireAuthorization = Optional.present(entity.requireAuthorization),
                        conversationId = Optional.present(entity.conversationId),
                        reviewAnalyzerThreadId = Optional.present(entity.threadSentimentAnalyzerId),
                        reviewAnalyzerConversationId = Optional.present(entity.reviewAnalyzerConversationId),
                        conversationIdPhase1 = Optional.present(entity.conversationIdPhase1),
                        conversationIdPhase2 = Optional.present(entity.conversationIdPhase2)
                    ),
                    storeId = entity.storeId
                )
            )
        ).lanteNixExecute()
    }

    /**
     * Patches only the external date, rating, comment and active flag of the review with
     * entity.id. Status, type, page and reply fields are not sent.
     */
    suspend fun updateReview(entity: ReviewReview) {
        graphileClient.mutation(
            UpdateReviewMutation(
                UpdateReviewReviewInput(
                    id = entity.id,
                    patch = ReviewReviewPatch(
                        reviewExternalDate = Optional.present(entity.reviewExternalDate),
                        rating = Optional.present(entity.rating),
                        comment = Optional.present(entity.comment),
                        active = Optional.present(entity.active)
                    )
                )
            )
        ).lanteNixExecute()
    }

    /**
     * Patches the comment and rating of the training review with entity.id. The active flag is not
     * sent here, while insertOrUpdateTrainingReview does send it.
     */
    suspend fun updateTrainingReviews(entity: TrainingReview) {
        graphileClient.mutation(
            UpdateTrainingReviewsMutation(
                UpdateReviewTrainingInput(
                    id = entity.id,
                    patch = ReviewTrainingPatch(
                        comment = Optional.present(entity.comment),
                        rating = Optional.present(entity.rating),
                    )
                )
            )
        ).lanteNixExecute()
    }

    /**
     * Returns only the review ids linked to the store, read in one request without paging.
     * createReviewStore adds these links and deleteReviewStore removes them.
     */
    suspend fun getSelectedReviewsIdsStore(storeId: Int): List<String> {
        val response = graphileClient.query(
            GetSelectedIdsReviewsStoreQuery(storeId = storeId)
        ).lanteNixExecute().lanteNixData()
        return response.reviewReviewsStores?.nodes?.map { it.reviewId } ?: emptyList()
    }

    /**
     * Reads the same store links as getSelectedReviewsIdsStore, but maps each node's review with
     * ReviewFragment.toClient. A link whose review is null throws NullPointerException.
     */
    suspend fun getSelectedReviewsStore(storeId: Int): List<ReviewReview> {
        val response = graphileClient.query(
            GetSelectedReviewsStoreQuery(storeId = storeId)
        ).lanteNixExecute().lanteNixData()
        return response.reviewReviewsStores?.nodes?.map { it.review!!.reviewFragment.toClient() } ?: emptyList()
    }

    /**
     * Inserts one store's training response. storeId, trainingId and response are required inputs,
     * and active is sent as a present value.
     */
    suspend fun createTrainingReviewsStore(entity: TrainingStoreReview) {
        graphileClient.mutation(
            CreateTrainingStoreMutation(
                CreateReviewTrainingStoreInput(
                    reviewTrainingStore = ReviewTrainingStoreInput(
                        storeId = entity.storeId,
                        trainingId = entity.trainingId,
                        response = entity.response,
                        active = Optional.present(entity.active)
                    )
                )
            )
        ).lanteNixExecute()
    }

    /**
     * Upserts a store's training response. The model's response text is sent as the content
     * argument. All four values are present, so nulls are sent as explicit nulls.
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
     * Upserts the whole store config in one call, including threadIdPhase1 and threadIdPhase2,
     * responsePatterns and lastAccessDate, which updateConfigStore leaves out. As in
     * updateConfigStore, threadSentimentAnalyzerId is sent as reviewAnalyzerThreadId.
     */
    suspend fun createOrUpdateReviewConfigStore(entity: ReviewStoreConfig) {
        graphileClient.mutation(
            CreateOrUpdateReviewConfigStoreMutation(
                InsertOrUpdateReviewConfigStoreInput(
                    storeId = Optional.present(entity.storeId),
                    threadId = Optional.present(entity.threadId),
                    reviewAnalyzerThreadId = Optional.present(entity.threadSentimentAnalyzerId),
                    setupFinished = Optional.present(entity.setupFinished),
                    requireAuthorization = Optional.present(entity.requireAuthorization),
                    configOrganizationId = Optional.present(entity.configOrganizationId),
                    threadIdPhase1 = Optional.present(entity.threadIdPhase1),
                    threadIdPhase2 = Optional.present(entity.threadIdPhase2),
                    responsePatterns = Optional.present(entity.responsePatterns),
                    lastAccess = Optional.present(entity.lastAccessDate),
                    conversationId = Optional.present(entity.conversationId),
                    reviewAnalyzerConversationId = Optional.present(entity.reviewAnalyzerConversationId),
                    conversationIdPhase1 = Optional.present(entity.conversationIdPhase1),
                    conversationIdPhase2 = Optional.present(entity.conversationIdPhase2)
                )
            )
        ).lanteNixExecute()
    }

    /**
     * Upserts the organization config. Both enums travel as strings of their GraphQL forms, and
     * defaultResponsePatterns is sent under the name defaultPatternsResponse.
     * allowStoreNotificationEdit, which RawOrganizationConfigFragment.toClient reads, is not part
     * of this input.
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
                    defaultPatternsResponse = Optional.present(entity.defaultResponsePatterns),
                    defaultSocialMediaAccount = Optional.present(entity.defaultSocialMediaAccount),
                    conversationStoresSummarySentimentId = Optional.present(entity.conversationStoresSummarySentimentId)
                )
            )
        ).lanteNixExecute()
    }

    /**
     * Upserts a store review in one call. The store review's message goes into responseContent.
     * The stored reply's token count goes into tokensUsed and its comment into responseExternalId;
     * both are null when there is no storeReply. storeReplyId itself is not sent.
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
     * Patches the response and active flag of the training row identified by the storeId and
     * trainingId pair.
     */
    suspend fun updateTrainingReviewsStore(entity: TrainingStoreReview) {
        graphileClient.mutation(
            UpdateTrainingStoreMutation(
                UpdateReviewTrainingStoreInput(
                    storeId = entity.storeId,
                    trainingId = entity.trainingId,
                    patch = ReviewTrainingStorePatch(
                        response = Optional.present(entity.response),
                        active = Optional.present(entity.active)
                    )
                )
            )
        ).lanteNixExecute()
    }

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

    /**
     * Links a review to a store. getSelectedReviewsIdsStore and getSelectedReviewsStore read these
     * links back.
     */
    suspend fun createReviewStore(
        storeId: Int,
        reviewId: String,
    ) {
        graphileClient.mutation(
            CreateReviewsStoreMutation(
                CreateReviewReviewsStoreInput(
                    reviewReviewsStore =
                        ReviewReviewsStoreInput(
                            storeId = storeId,
                            reviewId = reviewId,
                        ),
                ),
            ),
        ).lanteNixExecute()
    }

    /**
     * Removes the link identified by the storeId and reviewId pair; it is the reverse of
     * createReviewStore.
     */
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

    /**
     * Sends one request for all ids, without paging. The configs are mapped from the raw fragment,
     * so this mapper does not set organizationConfig.
     */
    suspend fun getConfigStoresBy(ids: List<Int>): List<ReviewStoreConfig> {
        val query = GetConfigStoreByQuery(ids)
        val result = graphileClient.query(query).lanteNixExecute()
        val data = result.lanteNixData()
        return data.reviewConfigStores?.nodes?.map { it.rawStoreSetupConfigFragment.toClient() } ?: emptyList()
    }

    /**
     * Reads pages of 100, leaving through a return inside the loop instead of a loop test. With
     * 230 configs it requests offsets 0, 100, 200 and 300. Rows are mapped through
     * StoreSetupConfigFragment.toClient, which also maps the nested organization config, unlike
     * getConfigStoresBy.
     */
    suspend fun getAllConfigStores(): List<ReviewStoreConfig> {
        var offset = 0
        val batchSize = 100
        val result = mutableListOf<ReviewStoreConfig>()
        while (true) {
            val query = GetAllSetupConfigQuery(batchSize, offset)
            val resultQuery = graphileClient.query(query).lanteNixExecute()
            val data = resultQuery.lanteNixData()
            val list =
                data.reviewConfigStores?.nodes?.map {
                    it.storeSetupConfigFragment.toClient()
                } ?: emptyList()
            if (list.isEmpty()) {
                return result
            }
            result.addAll(list)
            offset += batchSize
        }
    }

    /**
     * Uses the same paging as getAllConfigStores, filtered by the organization's config id. The
     * rows are mapped from the raw fragment, so the nested organization config is not mapped here.
     */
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
            if (list.isEmpty()) {
                return result
            }
            result.addAll(list)
            offset += batchSize
        }
    }

    /**
     * Returns null when the store has no config or the response lacks the fragment. Otherwise the
     * config is mapped with StoreSetupConfigFragment.toClient, nested organization config
     * included.
     */
    suspend fun getConfigStoresById(id: Int): ReviewStoreConfig? {
        val query = GetConfigStoreByIdQuery(id)
        val result = graphileClient.query(query).lanteNixExecute()
        val data = result.lanteNixData()
        val fragment = data.reviewConfigStore?.storeSetupConfigFragment ?: return null
        return fragment.toClient()
    }

    /**
     * Returns null when no organization config exists for the id; otherwise maps the raw
     * organization fragment.
     */
    suspend fun getConfigOrganization(id: Int): ReviewOrganizationConfig? {
        val query = GetReviewConfigOrganizationQuery(id)
        val result = graphileClient.query(query).lanteNixExecute()
        val data = result.lanteNixData()
        val fragment = data.reviewConfigOrganization?.rawOrganizationConfigFragment ?: return null
        return fragment.toClient()
    }

    /**
     * Fetches only the listed organizations, in one request. The no-argument overload below
     * instead pages through every organization.
     */
    suspend fun getAllConfigOrganizations(ids: List<Int>): List<ReviewOrganizationConfig> {
        val response = graphileClient.query(
            GetReviewConfigOrganizationsQuery(ids)
        )
            .lanteNixExecute()
            .lanteNixData()
        return response.reviewConfigOrganizations?.nodes?.map {
            it.rawOrganizationConfigFragment.toClient()
        } ?: emptyList()
    }

    /**
     * A missing list counts as an empty page. Zero organizations cost one request. 150
     * organizations cost three requests: offset 0 returns 100 rows, offset 100 returns 50, and
     * offset 200 returns the empty page that breaks the loop.
     */
    suspend fun getAllConfigOrganizations(): List<ReviewOrganizationConfig> {
        val pageSize = 100
        var offset = 0
        val result = mutableListOf<ReviewOrganizationConfig>()

        // Fetch page by page until the server returns an empty page
        while (true) {
            val page = graphileClient.query(
                GetAllReviewConfigOrganizationsQuery(pageSize, offset)
            )
                .lanteNixExecute()
                .lanteNixData()
                .reviewConfigOrganizations
                ?.nodes
                ?.map { it.rawOrganizationConfigFragment.toClient() }
                ?: emptyList()

            if (page.isEmpty()) {
                break
            }

            result += page
            offset += pageSize
        }

        return result
    }

    /**
     * Returns the status string the server reports for the legacy thread id, or null when it
     * reports none.
     */
    suspend fun getOpenAiContextMigrationStatus(legacyThreadId: String): String? {
        return graphileClient.query(
            GetOpenAiContextMigrationStatusQuery(legacyThreadId)
        )
            .lanteNixExecute()
            .lanteNixData()
            .getOpenAiContextMigrationStatus
    }

    /**
     * Every migration field is sent as present, so a null lastError, digest or count is sent as an
     * explicit null. The result is true only when the response's boolean is true; a null payload
     * or a null boolean yields false.
     */
    suspend fun upsertOpenAiContextMigration(entity: ReviewOpenAiContextMigration): Boolean {
        return graphileClient.mutation(
            UpsertOpenAiContextMigrationMutation(
                UpsertOpenAiContextMigrationInput(
                    legacyThreadId = Optional.present(entity.legacyThreadId),
                    conversationId = Optional.present(entity.conversationId),
                    contextType = Optional.present(entity.contextType),
                    storeId = Optional.present(entity.storeId),
                    organizationId = Optional.present(entity.organizationId),
                    sourceMessageCount = Optional.present(entity.sourceMessageCount),
                    sourceDigest = Optional.present(entity.sourceDigest),
                    status = Optional.present(entity.status),
                    lastError = Optional.present(entity.lastError),
                )
            )
        )
            .lanteNixExecute()
            .lanteNixData()
            .upsertOpenAiContextMigration?.boolean == true
    }

    /**
     * The new reply's reviewId input is filled from entity.pageId. Although the return type is
     * nullable, a missing payload or reply throws NullPointerException rather than returning null.
     */
    suspend fun createResponseReview(entity: ReviewResponse): String? {
        val response = graphileClient.mutation(
            CreateReviewResponseMutation(
                CreateReviewInfoReplyInput(
                    reviewInfoReply = ReviewInfoReplyInput(
                        response = entity.response,
                        reviewId = entity.pageId
                    )
                )
            )
        )
            .lanteNixExecute()
            .lanteNixData()
            .createReviewInfoReply
        return response!!.reviewInfoReply!!.id
    }

    /**
     * The reviewer's storeId is sent as the organizationId input, and name is required. As in
     * createResponseReview, a missing payload or reviewer throws NullPointerException instead of
     * returning null.
     */
    suspend fun createInfoReviewer(entity: ReviewReviewer): String? {
        val response = graphileClient.mutation(
            CreateReviewReviewerMutation(
                CreateReviewInfoReviewerInput(
                    reviewInfoReviewer = ReviewInfoReviewerInput(
                        name = entity.name,
                        photoUrl = Optional.present(entity.photoUrl),
                        pageId = Optional.present(entity.pageId),
                        organizationId = Optional.present(entity.storeId)
                    )
                )
            )
        )
            .lanteNixExecute()
            .lanteNixData()
            .createReviewInfoReviewer
        return response!!.reviewInfoReviewer!!.id
    }

    /**
     * Returns the single page selected by filters.first and filters.offset, together with the
     * server's totalCount for the whole search. Each node must carry both its store config and its
     * store. The search object must be present to read totalCount. Either case otherwise throws
     * NullPointerException.
     */
    suspend fun getStoresWithStoreReview(filters: StoreStoreReviewFilters): StoreStoreReviewInfo {
        val query = GetStoresWithStoreReviewConfigQuery(
            searchText = filters.searchText,
            isSetupFinished = filters.isSetupFinished,
            organizationId = filters.organizationId,
            first = filters.first,
            offset = filters.offset,
        )

        val response = graphileClient.query(query).lanteNixExecute()
        val data = response.lanteNixData()

        val searchStoresStoreReview = data.searchStoresStoreReview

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

    /**
     * Returns one page of per-store social media report rows, selected by the same filter fields
     * as getStoresWithStoreReview. No total count is returned, and a missing list gives an empty
     * result.
     */
    suspend fun getStoresWithSocialMediaPage(filters: StoreSocialMediaPageReviewFilters): List<StoreSocialMediaPageReport> {
        val query = GetStoresSocialMediaPagesQuery(
            searchText = filters.searchText,
            isSetupFinished = filters.isSetupFinished,
            organizationId = filters.organizationId,
            first = filters.first,
            offset = filters.offset,
        )

        val response = graphileClient.query(query).lanteNixExecute()
        val data = response.lanteNixData()

        val searchStoresReport = data.searchStoresReport

        return searchStoresReport?.nodes?.map { node ->
            node.storeSocialMediaPageReportsFragment.toClient()
        } ?: emptyList()
    }

    /**
     * Collects request info for the stores across all pages of 100. The date bounds are forwarded
     * unchanged, so a null bound is sent as null.
     */
    suspend fun getReviewsRequestsInfo(
        storesIds: List<Int>,
        startDate: Instant? = null,
        endDate: Instant? = null
    ): List<StoreReviewRequestInfo> {
        val items = mutableListOf<StoreReviewRequestInfo>()

        val batchSize = 100
        var offset = 0

        // The loop only ends through the break below. With 250 rows, offsets 0, 100, 200 and 300
        // are requested, and the last, empty page stops it.
        do {
            val query = GetStoresReviewsRequestsInfoQuery(
                storesIds = storesIds,
                first = batchSize,
                offset = offset,
                startDate = startDate,
                endDate = endDate,
            )

            val response = graphileClient.query(query).lanteNixExecute()
            val data = response.lanteNixData()

            // A missing nodes list is replaced by an empty list before mapping, so it ends the
            // loop like an empty page.
            val result = (data.getStoresReviewsRequestsInfo?.nodes ?: emptyList()).map { node ->
                node.storeReviewRequestInfoFragment.toClient()
            }

            if (result.isEmpty()) {
                break
            }

            items.addAll(result)
            offset += batchSize
        } while (true)

        return items
    }

    /**
     * Uses the same paging as getReviewsRequestsInfo, but reads getStoresReviewsRatingInfo and
     * maps each row to a star info.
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

            val response = graphileClient.query(query).lanteNixExecute()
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

    /**
     * Reads the single page chosen by params.limit and params.offset. Statuses and types are sent
     * as their enum names, whereas getAllReviewsWithStoreReview sends toGraphQl().toString(). A
     * node without a review throws NullPointerException; the store review part may be null.
     */
    suspend fun getReviewsWithStoreReview(params: ReviewFilters): List<ReviewStoreReview> {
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
        return graphileClient.query(query)
            .lanteNixExecute()
            .lanteNixData()
            .searchStoreReviews
            ?.nodes?.map {
                ReviewStoreReview(
                    review = it.review?.reviewFragment?.toClient()!!,
                    storeReview = it.storeReview?.storeReviewFragment?.toClient()
                )
            } ?: emptyList()
    }

    /**
     * Sends one request for all ids, without paging. Ids that match no review are absent from the
     * result.
     */
    suspend fun getReviewsByIds(reviewsIds: List<String>): List<ReviewReview> {
        val query = GetReviewsByIdsQuery(
            reviewsIds = reviewsIds
        )
        return graphileClient.query(query)
            .lanteNixExecute()
            .lanteNixData()
            .reviewReviews
            ?.nodes?.map {
                it.reviewFragment.toClient()
            } ?: emptyList()
    }

    /**
     * Wraps the single id in a list, reuses the multi-id query and keeps only the first node.
     * Returns null when nothing matches for that store. The review must be present in the node, or
     * the mapping throws.
     */
    suspend fun getReviewWithStoreReviewByReviewId(
        reviewId: String,
        storeId: Int
    ): ReviewStoreReview? {
        val query = GetReviewsWithStoreReviewByIdQuery(
            listOf(reviewId),
            storeId = storeId
        )
        return graphileClient.query(query)
            .lanteNixExecute()
            .lanteNixData()
            .getReviewWithStoreReviews
            ?.nodes?.firstOrNull()
            ?.let {
                ReviewStoreReview(
                    review = it.review!!.reviewFragment.toClient(),
                    storeReview = it.storeReview?.storeReviewFragment?.toClient()
                )
            }
    }

    /**
     * List form of the lookup above. Every matching node is kept, and each must carry a review or
     * the mapping throws NullPointerException.
     */
    suspend fun getReviewWithStoreReviewByReviewId(
        reviewIds: List<String>,
        storeId: Int
    ): List<ReviewStoreReview> {
        val query = GetReviewsWithStoreReviewByIdQuery(reviewIds, storeId = storeId)
        return graphileClient.query(query)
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

    /**
     * Walks all pages of the search from offset 0, ignoring params.offset and using params.limit
     * as the page size. With a limit of 20 and 45 matches, it requests offsets 0, 20, 40 and 60.
     * The fourth, empty page stops the loop. Statuses and types are converted with
     * toGraphQl().toString().
     */
    suspend fun getAllReviewsWithStoreReview(params: ReviewFilters): List<ReviewStoreReview> {
        var offset = 0
        var lastResult: List<ReviewStoreReview>
        val fullResult = mutableListOf<ReviewStoreReview>()
        do {
            lastResult =
                graphileClient.query(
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
                    ReviewStoreReview(
                        review = it.review!!.reviewFragment.toClient(),
                        storeReview = it.storeReview?.storeReviewFragment?.toClient(),
                    )
                } ?: listOf()
            fullResult.addAll(lastResult)
            offset += params.limit
        } while (lastResult.isNotEmpty())
        return fullResult
    }

    /**
     * Patches the name, photo URL and page id of the reviewer with entity.id and returns the id
     * read from the response. A missing payload throws NullPointerException.
     */
    suspend fun updateInfoReviewer(entity: ReviewReviewer): String {
        return graphileClient.mutation(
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

    /**
     * Reads the last scheduled store reviews in pages of 500. All filters default to null and
     * orderAsc defaults to true. The query takes its arguments by position, so their order must
     * stay: limit, offset, storesIds, numberTimesPerStore, orderAsc, fromTo, maxAttempts, untilTo.
     */
    suspend fun getLastReviewsStores(
        storesIds: List<Int>? = null,
        fromTo: Instant? = null,
        untilTo: Instant? = null,
        orderAsc: Boolean = true,
        numberTimesPerStore: Int? = null,
        maxAttempts: Int? = null,
    ): List<StoreReview> {
        val limit = 500
        var offset = 0
        var lastResult: List<StoreReview>
        val fullResult = mutableListOf<StoreReview>()
        // The offset grows by 500 after every page. 1,200 rows take requests at offsets 0, 500,
        // 1000 and 1500, and the empty fourth page ends the loop.
        do {
            lastResult =
                graphileClient.query(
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
     * Pages of 500 through the store configs that the query selects as having no saved training.
     * Each row is mapped from the raw fragment, without the nested organization config.
     */
    suspend fun getConfigStoresWithoutTrainingSaved(): List<ReviewStoreConfig> {
        val limit = 500
        var offset = 0
        var lastResult: List<ReviewStoreConfig>
        val fullResult = mutableListOf<ReviewStoreConfig>()
        do {
            lastResult =
                graphileClient.query(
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

    // STORE REVIEW
    suspend fun getStoreReviewsByStoresIds(storesIds: List<Int>): List<StoreReview> {
        // Reads pages of 500. The store ids are de-duplicated before every request, so repeated
        // ids in the argument do not change the query.
        val limit = 500
        var offset = 0
        val reviews = mutableListOf<StoreReview>()

        while (true) {
            val result = graphileClient.query(
                GetStoresReviewsByStoresIdsQuery(
                    storesIds = storesIds.distinct(),
                    offset = offset,
                    limit = limit
                )
            ).lanteNixExecute().lanteNixData().reviewStoreReviews
            // A missing result or node list gives an empty chunk, which breaks the loop.
            val reviewsChunk = result?.nodes?.map { it.storeReviewFragment.toClient() } ?: listOf()

            if (reviewsChunk.isEmpty())
                break
            reviews.addAll(reviewsChunk)
            offset += limit
        }

        return reviews
    }
    // END STORE REVIEW

    // REVIEW REVIEW
    suspend fun getReviewsByPagesIds(ids: List<String>): List<ReviewReview> {
        // Same paging as getStoreReviewsByStoresIds, keyed by page ids, with duplicates removed
        // before sending.
        val limit = 500
        var offset = 0
        val reviews = mutableListOf<ReviewReview>()

        while (true) {
            val result = graphileClient.query(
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
        // Creates the recipient and returns its id. Optional.Present, the class constructor,
        // behaves like Optional.present, so null values are sent as explicit nulls. storeId and
        // originLocation are required inputs. A missing payload or recipient throws
        // NullPointerException.
        val input = graphileClient.mutation(
            CreateReviewRecipientClientMutation(input = CreateReviewRecipientClientInput(
                reviewRecipientClient = ReviewRecipientClientInput(
                    email = Optional.Present(client.email),
                    firstName = Optional.Present(client.firstName),
                    lastName = Optional.Present(client.lastName),
                    countryCode = Optional.Present(client.countryCode),
                    phone = Optional.Present(client.phone),
                    originLocation = client.originLocation.toGraphQl(),
                    reviewId = Optional.Present(client.reviewId),
                    additionalInfo = Optional.Present(client.additionalInfo),
                    isCheckInOrigin = Optional.Present(client.isCheckinOrigin),
                    storeId = client.storeId,
                    sendStatus = Optional.Present(client.sendStatus.toGraphQl()),
                    scheduledTime = Optional.Present(client.scheduledTime),
                    wasAnswered = Optional.Present(client.wasAnswered),
                    ticketUuid = Optional.Present(client.ticketUuid)
                )
            ))
        ).lanteNixExecute().lanteNixData().createReviewRecipientClient!!
        return input.reviewRecipientClient!!.reviewRecipientClientFragment.id
    }

    /**
     * Returns null when no recipient has the id. Otherwise it maps with
     * ReviewRecipientClientFragment.toClientModel, which also takes the first e-mail and SMS
     * record of the recipient.
     */
    suspend fun getReviewRecipientClientById(id: String): ReviewRecipientClient? {
        return graphileClient.query(GetReviewRecipientClientByIdQuery(id = id)).lanteNixExecute().lanteNixData().reviewRecipientClient?.reviewRecipientClientFragment?.toClientModel()
    }
    // END REVIEW RECIPIENT CLIENT

    // REVIEW RECIPIENT SMS
    suspend fun createReviewRecipientSms(sms: ReviewRecipientSms): String {
        // Records an SMS for a recipient client and returns the new row's id.
        // reviewRecipientClientId, storeId and status are required inputs. smsId and content are
        // sent even when null. A missing payload throws NullPointerException.
        val input = graphileClient.mutation(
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

    /**
     * GraphQL
     */
    public suspend fun createReviewRecipientEmail(email: ReviewRecipientEmail): String {
        // Builds the input first, then returns the id of the created e-mail record. storeId, the
        // recipient id and status are required. templateId, messageId, content and errorTime are
        // sent as present values even when null.
        val airgramReviewRecipientEmailInput = CreateReviewRecipientEmailInput(
            reviewRecipientEmail = ReviewRecipientEmailInput(
                storeId = email.storeId,
                reviewRecipientClientId = email.reviewRecipientClientId,
                status = email.status.toGraphQl(),
                templateId = Optional.present(email.templateId),
                messageId = Optional.present(email.messageId),
                content = Optional.present(email.content),
                errorTime = Optional.present(email.errorTime),
            ),
        )
        return graphileClient.mutation(CreateReviewRecipientEmailMutation(airgramReviewRecipientEmailInput))
            .lanteNixExecute()
            .lanteNixData()
            .createReviewRecipientEmail!!
            .reviewRecipientEmail!!
            .reviewRecipientEmailFragment
            .id
    }

    /**
     * The query returns a list of e-mail configs for the store. Only the first node is mapped, and
     * null is returned when there is none.
     */
    public suspend fun getReviewEmailConfigByStoreId(storeId: Int): ReviewEmailConfig? {
        return graphileClient.query(GetReviewConfigEmailByStoreIdQuery(storeId))
            .lanteNixExecute()
            .lanteNixData()
            .reviewConfigEmails
            ?.nodes
            ?.firstOrNull()
            ?.reviewConfigEmailFragment
            ?.toClientModel()
    }

    /**
     * Looks up a recipient e-mail by its messageId; returns null when no record has it.
     */
    public suspend fun getReviewClientEmailByMessageId(messageId: String): ReviewRecipientEmail? {
        return graphileClient.query(GetReviewRecipientEmailByMessageIdQuery(messageId))
            .lanteNixExecute()
            .lanteNixData()
            .reviewRecipientEmailByMessageId
            ?.reviewRecipientEmailFragment
            ?.toClientModel()
    }

    /**
     * Maps the first SMS config node of the store, or returns null when there is none.
     */
    public suspend fun getReviewSmsConfigByStoreId(storeId: Int): ReviewSmsConfig? {
        return graphileClient.query(GetReviewConfigSMSByStoreIdQuery(storeId))
            .lanteNixExecute()
            .lanteNixData()
            .reviewConfigSms
            ?.nodes
            ?.firstOrNull()
            ?.reviewConfigSmsFragment
            ?.toClientModel()
    }

    /**
     * Maps the first website config node of the store, or returns null when there is none.
     */
    public suspend fun getReviewConfigWebsiteByStoreId(storeId: Int): ReviewWebsiteConfig? {
        // Reads data directly instead of through lanteNixData, so a response without data yields
        // null here.
        return graphileClient.query(GetReviewConfigWebsiteByStoreIdQuery(storeId))
            .lanteNixExecute()
            .data
            ?.reviewConfigWebsites
            ?.nodes
            ?.firstOrNull()
            ?.reviewConfigWebsitesFragment
            ?.toClientModel()
    }

    /**
     * Patches only the status and the delivery timestamps of an e-mail record. The id is asserted
     * non-null, so a record without one throws before sending. The updated record is read back and
     * returned as a client model.
     */
    public suspend fun updateReviewClientEmail(email: ReviewRecipientEmail): ReviewRecipientEmail {
        val airgramReviewRecipientEmailPatch = ReviewRecipientEmailPatch(
            status = Optional.present(email.status.toGraphQl()),
            processedTime = Optional.present(email.processedTime),
            errorTime = Optional.present(email.errorTime),
            deliveredTime = Optional.present(email.deliveredTime),
            clickedTime = Optional.present(email.clickedTime),
            openedTime = Optional.present(email.openedTime),
        )
        val airgramUpdateReviewRecipientEmailInput =
            UpdateReviewRecipientEmailInput(
                patch = airgramReviewRecipientEmailPatch,
                id = email.id!!,
            )

        return graphileClient.mutation(UpdateReviewRecipientEmailMutation(airgramUpdateReviewRecipientEmailInput))
            .lanteNixExecute()
            .lanteNixData()
            .updateReviewRecipientEmail!!
            .reviewRecipientEmail!!
            .reviewRecipientEmailFragment
            .toClientModel()
    }

    /**
     * Patches the recipient client with id, which must be non-null, and returns the id read from
     * the response. originLocation, storeId, additionalInfo, ticketUuid and isCheckinOrigin are
     * not part of this patch.
     */
    suspend fun updateReviewClient(
        client: ReviewRecipientClient,
    ): String =
        graphileClient.mutation(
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
     * Creates the monthly counter record for a store, month and year, and returns it mapped. Only
     * insertOrSelectReviewRecipientNotificationMonthlyRecordStore calls it. None of the counters
     * are set in this input.
     */
    private suspend fun createSelectReviewRecipientNotificationConfig(
        storeId: Int,
        month: Int,
        year: Int,
    ) = graphileClient.mutation(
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

    /**
     * Reads first and creates only when the query returns no record. A month that already has a
     * record costs one request, and a new month costs two. The read and the create are separate
     * requests.
     */
    suspend fun insertOrSelectReviewRecipientNotificationMonthlyRecordStore(
        storeId: Int,
        month: Int,
        year: Int,
    ): ReviewRecipientNotificationMonthlyStoreRecord {
        val reviewRecipientNotificationMonthlyRecordStore =
            graphileClient.query(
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
     * Reads the store's notification settings without the nested configs. A store with no settings
     * row throws NullPointerException.
     */
    suspend fun getReviewRecipientStoreConfigNotifications(
        storeId: Int,
    ): ReviewStoreConfigNotifications =
        graphileClient.query(
            query = GetReviewConfigNotificationsByStoreIdQuery(storeId = storeId),
        ).lanteNixExecute().lanteNixData().reviewRecipientStoreConfigNotification!!.reviewRecipientConfigNotificationFragment.toClientModel()

    /**
     * Reads the settings of several stores, each with its nested e-mail, SMS and website configs
     * mapped.
     */
    suspend fun getReviewRecipientStoresConfigNotifications(
        storesIds: List<Int>,
    ): List<ReviewStoreConfigNotifications> {
        val limit = DEFAULT_LIMIT
        var offset = 0
        val result = mutableListOf<ReviewStoreConfigNotifications>()
        // Pages through the configs until an empty page comes back
        do {
            // With settings for 120 stores, pages come back at offsets 0, 50 and 100. The request
            // at 150 returns an empty page, which is added as nothing and ends the loop.
            val reviewConfigNotifications =
                graphileClient.query(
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
            offset += limit
        } while (reviewConfigNotifications.isNotEmpty())
        return result
    }

    /**
     * Same store lookup as getReviewRecipientStoreConfigNotifications, but with the nested configs
     * mapped. Throws NullPointerException when the store has no settings row.
     * createOrSelectStoreReviewConfigNotificationBlock ends with this read.
     */
    suspend fun getReviewRecipientStoreCompleteNotificationsConfigByStoreId(
        storeId: Int,
    ): ReviewStoreConfigNotifications {
        val requestQuery = GetReviewFullConfigNotificationsByStoreIdQuery(
            storeId = storeId,
        )

        return graphileClient
            .query(requestQuery)
            .lanteNixExecute()
            .lanteNixData()
            .reviewRecipientStoreConfigNotification!!
            .reviewRecipientConfigNotificationWithAllConfigsFragment
            .toClientModel()
    }

    /**
     * Patches the store's three config ids and two allow flags. recipientClientsLimit and
     * delayReviewRequestTime are not changed here; createOrUpdateStoreConfigNotifications sends
     * them. Returns the updated settings without nested configs.
     */
    suspend fun updateReviewRecipientStoreNotificationConfig(
        storeConfig: ReviewStoreConfigNotifications,
    ): ReviewStoreConfigNotifications {

        val reviewRecipientStoreConfigNotification = ReviewRecipientStoreConfigNotificationPatch(
            emailConfigId = Optional.present(storeConfig.configEmailId),
            smsConfigId = Optional.present(storeConfig.configSmsId),
            websiteConfigId = Optional.present(storeConfig.configWebsiteId),
            allowSms = Optional.present(storeConfig.allowSms),
            allowEmail = Optional.present(storeConfig.allowEmail),
        )

        val requestUpdate = UpdateReviewRecipientStoreConfigNotificationInput(
            patch = reviewRecipientStoreConfigNotification,
            storeId = storeConfig.storeId
        )

        val queryUpdateRequest = UpdateReviewRecipientNotificationConfigStoresMutation(
            input = requestUpdate
        )

        return graphileClient
            .mutation(queryUpdateRequest)
            .lanteNixExecute()
            .lanteNixData()
            .updateReviewRecipientStoreConfigNotification!!
            .reviewRecipientStoreConfigNotification!!
            .reviewRecipientConfigNotificationFragment
            .toClientModel()
    }

    /**
     * Patches the text fields of the e-mail config with emailConfig.id. The id must be set or the
     * call throws before sending. Returns the id read from the response.
     */
    suspend fun updateStoreReviewEmailConfig(emailConfig: ReviewEmailConfig): String {
        val reviewConfigEmail = ReviewConfigEmailPatch(
            subject = Optional.present(emailConfig.subject),
            preview = Optional.present(emailConfig.preview),
            title = Optional.present(emailConfig.title),
            negativeText = Optional.present(emailConfig.negativeText),
            positiveText = Optional.present(emailConfig.positiveText),
            signatureText = Optional.present(emailConfig.signatureText),
            content = Optional.present(emailConfig.content),
        )

        val requestUpdate = UpdateReviewConfigEmailInput(
            patch = reviewConfigEmail,
            id = emailConfig.id!!
        )

        val queryUpdateRequest = UpdateReviewConfigEmailMutation(
            input = requestUpdate
        )

        return graphileClient
            .mutation(queryUpdateRequest)
            .lanteNixExecute()
            .lanteNixData()
            .updateReviewConfigEmail!!
            .reviewConfigEmail!!
            .reviewConfigEmailFragment
            .id
    }

    /**
     * Patches only the SMS text. The id must be set, and the returned id is read from the
     * response.
     */
    suspend fun updateStoreReviewSmsConfig(smsConfig: ReviewSmsConfig): String {
        val reviewSmsConfigPatch = ReviewConfigSmPatch(
            content = Optional.Present(smsConfig.content),
        )

        val updateInput = UpdateReviewConfigSmInput(
            patch = reviewSmsConfigPatch,
            id = smsConfig.id!!
        )

        val updateRequest = UpdateReviewConfigSmsMutation(
            input = updateInput
        )

        return graphileClient
            .mutation(updateRequest)
            .lanteNixExecute()
            .lanteNixData()
            .updateReviewConfigSm!!
            .reviewConfigSm!!
            .reviewConfigSmsFragment
            .id
    }

    /**
     * Patches every text field of the website config and its isOpenFieldMandatory flag. The id is
     * used as it is, without a null assertion here, and the returned id comes from the response.
     */
    suspend fun updateStoreReviewWebsiteConfig(websiteConfig: ReviewWebsiteConfig): String {
        val reviewWebsiteConfigPatch = ReviewConfigWebsitePatch(
            title = Optional.present(websiteConfig.title),
            oneStarText = Optional.present(websiteConfig.oneStarText),
            twoStarText = Optional.present(websiteConfig.twoStarText),
            threeStarText = Optional.present(websiteConfig.threeStarText),
            fourStarText = Optional.present(websiteConfig.fourStarText),
            fiveStarText = Optional.present(websiteConfig.fiveStarText),
            isOpenFieldMandatory = Optional.present(websiteConfig.isOpenFieldMandatory),
            buttonText = Optional.present(websiteConfig.buttonText),
            content = Optional.present(websiteConfig.content),
            confirmationTitle = Optional.present(websiteConfig.confirmationTitle),
            confirmationSubtitle = Optional.present(websiteConfig.confirmationSubtitle),
        )

        val updateInput = UpdateReviewConfigWebsiteInput(
            patch = reviewWebsiteConfigPatch,
            id = websiteConfig.id
        )

        val updateRequest = UpdateReviewConfigWebsiteMutation(
            input = updateInput
        )

        return graphileClient
            .mutation(updateRequest)
            .lanteNixExecute()
            .lanteNixData()
            .updateReviewConfigWebsite!!
            .reviewConfigWebsite!!
            .reviewConfigWebsitesFragment
            .id
    }

    // ========================
    // Email notification recipients
    // ========================

    // Notification recipients from Graphile
    /**
     * Updates the Graphile monthly notification record of a store and returns the stored record.
     */
    suspend fun updateReviewRecipientNotificationMonthlyStoreRecord(storeConfig: ReviewRecipientNotificationMonthlyStoreRecord): ReviewRecipientNotificationMonthlyStoreRecord {
        // Of the counters, only emailsReceived uses presentIfNotNull, so a null value leaves that
        // field out of the patch. A null in any other counter is sent as an explicit null. The
        // record is found by storeId, month and year, not by an id.
        val result = graphileClient.mutation(
            UpdateReviewRecipientNotificationMonthlyRecordStoreMutation(
                UpdateReviewRecipientNotificationMonthlyRecordStoreInput(
                    patch = ReviewRecipientNotificationMonthlyRecordStorePatch(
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
        // Reads one page of recipients: 30 rows from offset 0 unless other values are given. The
        // status goes out as the enum's toString, and each ticket type as its GraphQL raw value
        // under ticketsToRemove. textFilter is sent as the clientEmailFilter argument.
        val result = graphileClient.query(
            com.lantenix.service.graphql.GetReviewRecipientClientFilterQuery(
                status = sendStatus?.toString(),
                endDatePublishedDate = endDatePublishedDate,
                startDate = startDate,
                endDate = endDate,
                ticketsToRemove = ticketList?.map { it.toGraphQl().rawValue },
                clientEmailFilter = textFilter,
                first = limit,
                offset = offset
            )
        ).lanteNixExecute().lanteNixData().getReviewRecipients?.nodes

        return result?.map { it.reviewRecipientFullNotificationClientFragment.toClientModel() }
            ?: emptyList()
    }

    /**
     * Takes the same filters as getReviewRecipientClientByFilter, but the dates may be null and
     * every page of 50 is read. The whole match set is therefore held in memory before returning.
     */
    suspend fun getAllReviewRecipientClientByFilter(
        startDate: Instant? = null,
        endDate: Instant? = null,
        ticketList: List<ReviewRecipientOriginLocationTypes>? = null,
        textFilter: String? = null,
        sendStatus: ReviewSentRecipientClientStatus? = null,
        endDatePublishedDate: Instant? = null,
    ): List<ReviewRecipientClient> {
        val limit = DEFAULT_LIMIT
        var offset = 0
        val allRecipients = mutableListOf<ReviewRecipientClient>()

        // Fetch pages until an empty page is returned
        while (true) {
            // With 70 matches, it requests offset 0 and then offset 50. The request at offset 100
            // returns an empty page that breaks the loop.
            val result = graphileClient.query(
                com.lantenix.service.graphql.GetReviewRecipientClientFilterQuery(
                    status = sendStatus?.toString(),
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

            if (result.isEmpty()) {
                break
            }

            allRecipients.addAll(result)
            offset += limit
        }

        return allRecipients
    }

    /**
     * Runs the store setup inside coroutineScope, a child scope of the caller. A failed request, a
     * failed null assertion or the IllegalStateException from the block's check all reach the
     * general catch. Cancellation is rethrown first.
     */
    suspend fun createOrSelectStoreReviewConfigNotification(
        storeId: Int,
        allowEmail: Boolean,
        allowSms: Boolean,
        recipientClientsLimit: Int,
        defaultEmailConfig: ReviewEmailConfig,
        defaultSmsConfig: ReviewSmsConfig,
        defaultWebsiteConfig: ReviewWebsiteConfig,
        delayReviewRequestTime: Int,
    ): ReviewStoreConfigNotifications? = try {
        coroutineScope {
            createOrSelectStoreReviewConfigNotificationBlock(
                storeId = storeId,
                defaultEmailConfig = defaultEmailConfig,
                defaultSmsConfig = defaultSmsConfig,
                defaultWebsiteConfig = defaultWebsiteConfig,
                allowEmail = allowEmail,
                allowSms = allowSms,
                recipientClientsLimit = recipientClientsLimit,
                delayReviewRequestTime = delayReviewRequestTime
            )
        }
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so without this earlier catch it would be
        // logged and turned into null, and the caller's coroutine would not see its cancellation.
        throw e
    } catch (e: Exception) {
        // The full stack trace is logged, and the caller gets null rather than an exception.
        logger.e { e.stackTraceToString() }
        null
    }

    /**
     * Organization counterpart of the store method, with the same rethrow, log and null handling
     * around the organization block. It takes no delayReviewRequestTime.
     */
    suspend fun createOrSelectOrganizationReviewConfigNotification(
        organizationId: Int,
        allowEmail: Boolean,
        allowSms: Boolean,
        recipientClientsLimit: Int,
        defaultEmailConfig: ReviewEmailConfig,
        defaultSmsConfig: ReviewSmsConfig,
        defaultWebsiteConfig: ReviewWebsiteConfig,
    ): ReviewOrganizationConfigNotifications? = try {
        // coroutineScope supplies the CoroutineScope receiver that the organization block is
        // declared on.
        coroutineScope {
            createOrSelectOrganizationReviewConfigNotificationBlock(
                organizationId = organizationId,
                defaultEmailConfig = defaultEmailConfig,
                defaultSmsConfig = defaultSmsConfig,
                defaultWebsiteConfig = defaultWebsiteConfig,
                allowEmail = allowEmail,
                allowSms = allowSms,
                recipientClientsLimit = recipientClientsLimit
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logger.e { e.stackTraceToString() }
        null
    }

    /** Links the organization's e-mail, SMS and website configs (made from the defaults where missing) in its notification settings. */
    private suspend fun CoroutineScope.createOrSelectOrganizationReviewConfigNotificationBlock(
        organizationId: Int,
        defaultEmailConfig: ReviewEmailConfig,
        defaultSmsConfig: ReviewSmsConfig,
        defaultWebsiteConfig: ReviewWebsiteConfig,
        allowEmail: Boolean,
        allowSms: Boolean,
        recipientClientsLimit: Int,
    ): ReviewOrganizationConfigNotifications? = ReviewClientCreateOrSelectOrganizationReviewConfigNotificationClosure2(
        this@ReviewClient, organizationId, defaultEmailConfig, defaultSmsConfig, defaultWebsiteConfig, allowEmail, allowSms,
        recipientClientsLimit,
    ).invoke(this)

    /**
     * The store's version: the three configs are selected or made from the defaults one after another, then the store's
     * notification settings are written with them and read back with the configs.
     */
    private suspend fun createOrSelectStoreReviewConfigNotificationBlock(
        storeId: Int,
        defaultEmailConfig: ReviewEmailConfig,
        defaultSmsConfig: ReviewSmsConfig,
        defaultWebsiteConfig: ReviewWebsiteConfig,
        allowEmail: Boolean,
        allowSms: Boolean,
        recipientClientsLimit: Int,
        delayReviewRequestTime: Int,
    ): ReviewStoreConfigNotifications {
        // The three insert-or-select calls are sent one after another: e-mail first, then SMS,
        // then website. The defaults are passed as the values to insert. The default's
        // signatureText is passed as the signature argument.
        val emailConfig = insertOrSelectReviewEmailConfig(
            storeId = storeId,
            subject = defaultEmailConfig.subject,
            preview = defaultEmailConfig.preview,
            title = defaultEmailConfig.title,
            negativeText = defaultEmailConfig.negativeText,
            positiveText = defaultEmailConfig.positiveText,
            content = defaultEmailConfig.content,
            signature = defaultEmailConfig.signatureText,
        )
        val smsConfig = insertOrSelectReviewSmsConfig(storeId = storeId, content = defaultSmsConfig.content)
        // run exposes the default's fields by name. The arguments are positional, so their order
        // must match insertOrSelectReviewWebsiteConfig's parameters, with null in the
        // organizationId slot.
        val webPageConfig = defaultWebsiteConfig.run {
            insertOrSelectReviewWebsiteConfig(
                storeId, null, title, oneStarText, twoStarText, threeStarText, fourStarText, fiveStarText,
                isOpenFieldMandatory, buttonText, content, confirmationTitle, confirmationSubtitle,
            )
        }
        val emailConfigId = emailConfig?.id
        val smsConfigId = smsConfig?.id
        // A null or blank e-mail or SMS id, or a missing website config, throws
        // IllegalStateException with a message showing which configs exist. The caller turns that
        // into null. After the check, both ids are smart-cast to non-null String for the next
        // call.
        check(!emailConfigId.isNullOrBlank() && !smsConfigId.isNullOrBlank() && webPageConfig != null) {
            "Couldn´t create some notification config email?${emailConfig != null} sms?${smsConfig != null} webPage?${webPageConfig != null}"
        }
        // The Int this upsert returns is not used; the settings are read back in full on the next
        // line instead, and a missing row there throws, which the caller also turns into null.
        createOrUpdateStoreConfigNotifications(
            storeId, allowEmail, allowSms, emailConfigId, smsConfigId, webPageConfig.id, recipientClientsLimit, delayReviewRequestTime,
        )
        return getReviewRecipientStoreCompleteNotificationsConfigByStoreId(storeId)
    }

    /**
     * Insert-or-select of the organization config. The mutation returns a list, and only its first
     * element is mapped; null is returned when the list is missing or empty. Unlike
     * createOrUpdateReviewConfigOrganization, no default patterns, default account or conversation
     * id are sent.
     */
    suspend fun createOrSelectOrganizationReviewConfig(entity: ReviewOrganizationConfig): ReviewOrganizationConfig? =
        graphileClient.mutation(
            InsertOrSelectReviewConfigOrganizationMutation(
                reviewConfigOrganization = InsertOrSelectReviewConfigOrganizationInput(
                    organizationId = Optional.present(entity.organizationId),
                    allowInternals = Optional.present(entity.allowInternals),
                    allowSocialMedia = Optional.present(entity.allowSocialMedia),
                    authType = Optional.present(entity.authType.toGraphQl().toString()),
                    customBehaviourType = Optional.present(entity.customBehaviourType.toGraphQl().toString()),
                    threadStoresSummarySentimentId = Optional.present(entity.threadStoresSummarySentimentId)
                )
            )
        ).lanteNixExecute().lanteNixData().insertOrSelectReviewConfigOrganization?.reviewConfigOrganizations?.firstOrNull()?.rawOrganizationConfigFragment?.toClient()

    /**
     * storeId and organizationId both default to null, so a caller names the owner it needs; the
     * store block passes storeId only. The mutation returns a list of configs, and the first one
     * is mapped, or null when there is none.
     */
    suspend fun insertOrSelectReviewEmailConfig(
        storeId: Int? = null,
        organizationId: Int? = null,
        subject: String,
        preview: String,
        title: String,
        negativeText: String,
        positiveText: String,
        content: String,
        signature: String,
    ): ReviewEmailConfig? = graphileClient.mutation(
        InsertOrSelectReviewConfigEmailMutation(
            storeId = storeId,
            subject = subject,
            preview = preview,
            organizationId = organizationId,
            title = title,
            negativeText = negativeText,
            positiveText = positiveText,
            content = content,
            signature = signature
        )
    ).lanteNixExecute()
        .lanteNixData().insertOrSelectReviewConfigEmails?.reviewConfigEmails?.firstOrNull()?.reviewConfigEmailFragment?.toClientModel()

    /**
     * SMS counterpart of insertOrSelectReviewEmailConfig; returns the first config in the result,
     * or null.
     */
    suspend fun insertOrSelectReviewSmsConfig(
        storeId: Int? = null,
        organizationId: Int? = null,
        content: String
    ): ReviewSmsConfig? {

        val result = graphileClient.mutation(
            InsertOrSelectReviewConfigSmsMutation(
                storeId = storeId,
                organizationId = organizationId,
                content = content
            )
        ).lanteNixExecute().lanteNixData()

        return result.insertOrSelectReviewConfigSms
            ?.reviewConfigSms
            ?.firstOrNull()
            ?.reviewConfigSmsFragment
            ?.toClientModel()
    }

    /**
     * Website counterpart of insertOrSelectReviewEmailConfig.
     * createOrSelectStoreReviewConfigNotificationBlock passes its arguments by position, so this
     * parameter order must stay in step with that call.
     */
    suspend fun insertOrSelectReviewWebsiteConfig(
        storeId: Int? = null,
        organizationId: Int? = null,
        title: String,
        oneStarText: String,
        twoStarText: String,
        threeStarText: String,
        fourStarText: String,
        fiveStarText: String,
        isOpenFieldMandatory: Boolean,
        buttonText: String,
        content: String,
        confirmationTitle: String,
        confirmationSubtitle: String
    ): ReviewWebsiteConfig? {
        val result = graphileClient.mutation(
            InsertOrSelectReviewConfigWebPageMutation(
                storeId = storeId,
                organizationId = organizationId,
                title = title,
                oneStarText = oneStarText,
                twoStarText = twoStarText,
                threeStarText = threeStarText,
                fourStarText = fourStarText,
                fiveStarText = fiveStarText,
                isOpenFieldMandatory = isOpenFieldMandatory,
                buttonText = buttonText,
                content = content,
                confirmationTitle = confirmationTitle,
                confirmationSubtitle = confirmationSubtitle
            )
        ).lanteNixExecute().lanteNixData()

        return result.insertOrSelectReviewConfigWebpage
            ?.reviewConfigWebsites
            ?.firstOrNull()
            ?.reviewConfigWebsitesFragment
            ?.toClientModel()
    }

    /**
     * Upserts a training review by id with its comment, rating and active flag, all as present
     * values; nothing is read back.
     */
    suspend fun insertOrUpdateTrainingReview(entity: TrainingReview) {
        val mutation = CreateOrUpdateReviewTrainingMutation(
            input = InsertOrUpdateReviewTrainingInput(
                id = Optional.present(entity.id),
                comment = Optional.present(entity.comment),
                rating = Optional.present(entity.rating),
                active = Optional.present(entity.active),
            )
        )
        graphileClient.mutation(mutation)
            .lanteNixExecute()
    }

    /**
     * Upserts a store's notification settings with all three config ids, the recipient limit and
     * the delay. delayReviewRequestTime is sent as delayReviewRequest. Returns the integer the
     * server reports, or null when the payload or the value is missing.
     */
    suspend fun createOrUpdateStoreConfigNotifications(
        storeId: Int,
        allowEmail: Boolean,
        allowSms: Boolean,
        configEmailId: String,
        configSmsId: String,
        configWebsiteId: String,
        recipientClientLimit: Int,
        delayReviewRequestTime: Int,
    ): Int? {
        val result = graphileClient.mutation(
            InsertOrUpdateReviewStoreConfigNotificationMutation(
                storeId = storeId,
                allowEmail = allowEmail,
                allowSms = allowSms,
                configEmailId = configEmailId,
                configSmsId = configSmsId,
                delayReviewRequest = delayReviewRequestTime,
                configWebsiteId = configWebsiteId,
                recipientClientLimit = recipientClientLimit
            )
        )
            .lanteNixExecute()
            .lanteNixData()
        return result.insertOrUpdateReviewRecipientStoreConfigNotifications?.integer
    }

    /**
     * Builds the review analytics of a store page: star and status breakdowns for internal and
     * social media reviews, their combined breakdowns and the number of inactive reviews.
     */
    suspend fun getReviewAnalytics(storeId: Int, pageId: String, from: Instant, to: Instant): ReviewAnalytic {
        // Internal reviews are counted over these three statuses, and social media reviews over
        // the three in the next list. The lists also fix the order of the status entries in the
        // result. Each status is sent and matched by its enum toString.
        val internalStatus = listOf(
            ReviewReviewStatus.REQUIRE_ATTENTION.toString(),
            ReviewReviewStatus.CONTACTED.toString(),
            ReviewReviewStatus.IGNORED.toString()
        )
        val googleStatus =  listOf(
            ReviewReviewStatus.WAITING_FOR_APPROVAL.toString(),
            ReviewReviewStatus.SCHEDULED.toString(),
            ReviewReviewStatus.REPLIED.toString()
        )


        // The four breakdown queries run one after another, each filtered by storeId, pageId,
        // review type and the from/to range. Their data is only unpacked further down.
        val internalStarsWithInactiveReviews = graphileClient
            .query(SearchReviewStarAnalyticsQuery(storeId, pageId, ReviewReviewTypes.INTERNAL.toString(), from, to))
            .lanteNixExecute()

        // Only storeId and the date range are passed here, not pageId; the inactive total is the
        // size of the returned list, read across all pages.
        val totalNoContactReviews = getAllReviewsWithStoreReview(
            ReviewFilters(listOf(storeId), since = from, until = to, onlyInactives = true)
        )

        val googleStarsResponse = graphileClient
            .query(SearchReviewStarAnalyticsQuery(storeId, pageId, ReviewReviewTypes.SOCIAL_MEDIA.toString(), from, to))
            .lanteNixExecute()

        val statusInternalResponse = graphileClient
            .query(SearchReviewStatusAnalyticsQuery(storeId, pageId, ReviewReviewTypes.INTERNAL.toString(),internalStatus, from, to))
            .lanteNixExecute()

        val statusSocialMediaResponse = graphileClient
            .query(SearchReviewStatusAnalyticsQuery(storeId, pageId, ReviewReviewTypes.SOCIAL_MEDIA.toString(),googleStatus, from, to))
            .lanteNixExecute()

        // A missing node list counts as empty, giving a total of 0. With no nodes at all, every
        // entry below falls back to 0 with 0.0 percent, and no division is made.
        val stars = internalStarsWithInactiveReviews.lanteNixData().searchReviewStarAnalytics?.nodes ?: listOf()
        val googleStars = googleStarsResponse.lanteNixData().searchReviewStarAnalytics?.nodes ?: listOf()
        val statusInternal = statusInternalResponse.lanteNixData().searchReviewStatusAnalytics?.nodes  ?: listOf()
        val statusSocialMedia = statusSocialMediaResponse.lanteNixData().searchReviewStatusAnalytics?.nodes ?: listOf()

        // Each total is the sum of the non-null counts in its list and serves as the denominator
        // for that list's percentages.
        val totalInternalStars = stars.mapNotNull { it.totalReviews }.sum()
        val totalSocialMediaStars = googleStars.mapNotNull { it.totalReviews }.sum()

        val totalInternalStatus = statusInternal.mapNotNull { it.totalReviews }.sum()
        val totalGoogleMediaStatus = statusSocialMedia.mapNotNull { it.totalReviews }.sum()

        val totalNoContactReviewsCount = totalNoContactReviews.size

        // Always yields five entries, stars 1 to 5 in order, whatever the server returned; a star
        // with no node gets 0 and 0.0. For example, internal nodes of six 5-star and two 4-star
        // reviews give a total of 8. The 5-star entry is then 75.0 percent, the 4-star entry 25.0,
        // and the rest 0.0.
        val starsInternal = listOf(1, 2, 3, 4, 5).map { star ->
            stars.firstOrNull { it.stars == star }?.let {
                ReviewStarAnalytic(it.stars!!, it.totalReviews!!, (it.totalReviews!!.toDouble() / totalInternalStars.toDouble()) * 100)
            } ?: ReviewStarAnalytic(star, 0, 0.0)
        }

        // Same five-entry build for the social media nodes, measured against their own total.
        val socialMediaStars = listOf(1, 2, 3, 4, 5).map { star ->
            googleStars.firstOrNull { it.stars == star }?.let {
                ReviewStarAnalytic(it.stars!!, it.totalReviews!!, (it.totalReviews!!.toDouble() / totalSocialMediaStars.toDouble()) * 100)
            } ?: ReviewStarAnalytic(star, 0, 0.0)
        }

        // Builds one entry per listed internal status, in list order. A node's percentage is its
        // count over totalInternalStatus: 3 contacted reviews out of 12 give 25.0.
        val statusInternalAnalytics = internalStatus.map { status ->
            statusInternal.firstOrNull { it.status == status }?.let {
                ReviewStatusAnalytic(
                    status = it.status!!.toReviewReviewStatus(),
                    total = it.totalReviews!!,
                    percentage = (it.totalReviews!!.toDouble() / totalInternalStatus) * 100
                )
            } ?: ReviewStatusAnalytic(
                status = status.toReviewReviewStatus(),
                total = 0,
                percentage = 0.0
            )
        }
        // Same per-status build for the social media statuses, measured against their own total.
        val statusGoogle = googleStatus.map { status ->
            statusSocialMedia.firstOrNull { it.status == status }?.let {
                ReviewStatusAnalytic(
                    status = it.status!!.toReviewReviewStatus(),
                    total = it.totalReviews!!,
                    percentage = (it.totalReviews!!.toDouble() / totalGoogleMediaStatus) * 100
                )
            } ?: ReviewStatusAnalytic(
                status = status.toReviewReviewStatus(),
                total = 0,
                percentage = 0.0
            )
        }
        // Overall stars add the internal and social media counts for each star and divide by the
        // sum of both star totals. With 8 internal and 2 social media reviews, six internal and
        // two social 5-star reviews give 8 of 10, which is 80.0 percent.
        val averageStars = listOf(1, 2, 3, 4, 5).map { star ->
            val starsInfo = listOf(stars, googleStars).flatten().filter { it.stars == star }
            starsInfo.takeIf { it.isNotEmpty() }?.let {
                val total = it.sumOf { it.totalReviews ?: 0 }
                ReviewStarAnalytic(
                    stars = star,
                    total = total,
                    percentage = (total.toDouble() / (totalInternalStars + totalSocialMediaStars)) * 100
                )
            } ?: ReviewStarAnalytic(stars = star, total = 0, percentage = 0.0)
        }

        // Overall statuses list the three internal statuses and then the three social media ones.
        // Each is summed over both status lists and divided by the sum of both status totals.
        val totalStatuses = listOf(statusInternal, statusSocialMedia).flatten()
        val averageStatus = (internalStatus + googleStatus).map { status ->
            val statusInfo = totalStatuses.filter { it.status == status }
            statusInfo.takeIf { it.isNotEmpty() }?.let {
                val total = it.sumOf { it.totalReviews ?: 0 }
                ReviewStatusAnalytic(
                    status = status.toReviewReviewStatus(),
                    total = total,
                    percentage = (total.toDouble() / (totalInternalStatus + totalGoogleMediaStatus)) * 100
                )
            }  ?: ReviewStatusAnalytic(
                status = status.toReviewReviewStatus(),
                total = 0,
                percentage = 0.0
            )
        }


        return ReviewAnalytic(
            socialMediaStars = socialMediaStars,
            socialMediaStatus = statusGoogle,
            internalStars = starsInternal,
            internalStatus = statusInternalAnalytics,
            totalInactive = totalNoContactReviewsCount,
            overallStars = averageStars,
            overallStatus = averageStatus
        )
    }

    /**
     * Writes one activity feed entry. actionBy and actionType are required inputs. A null status,
     * response, user or store is sent as an explicit null.
     */
    suspend fun createActivityFeed(entity: ReviewActivityFeed) {
        graphileClient.mutation(
            CreateActivityFeedMutation(
                CreateReviewActivityFeedInput(
                    reviewActivityFeed = ReviewActivityFeedInput(
                        reviewId = Optional.present(entity.reviewId),
                        status = Optional.present(entity.status?.toGraphQl()),
                        response = Optional.present(entity.response),
                        userId = Optional.present(entity.userId),
                        actionBy = entity.actionBy.toGraphQl(),
                        actionType = entity.actionType.toGraphQl(),
                        storeId = Optional.present(entity.storeId),
                    )
                )
            )
        ).lanteNixExecute()
    }

    /**
     * Reads pages of 50 through the reviews of the given stores in the date range, each with its
     * analytics when present. Null dates are forwarded as null.
     */
    suspend fun getAllStoresReviewsWithReviewAnalytics(
        storesIds: List<Int>,
        startDate: Instant?,
        endDate: Instant?
    ): List<ReviewReviewAnalytics> {
        val limit = DEFAULT_LIMIT
        var offset = 0
        val totalItems: MutableList<ReviewReviewAnalytics> = mutableListOf()

        // Fetch page by page until an empty page comes back
        while (true) {
            val allStoresReviewsWithReviewAnalytics =
                graphileClient.query(
                    GetStoresReviewsWithReviewAnalyticsQuery(
                        storeIds = storesIds,
                        startDate = startDate,
                        endDate = endDate,
                        limit = limit,
                        offset = offset
                    )
                ).lanteNixExecute().lanteNixData().getStoresReviewsWithReviewAnalytics
                    ?.nodes?.map { it.reviewWithReviewAnalyticsInfoFragment.toClient() }
                    .orEmpty()
            // The offset advances only after a non-empty page, so the first empty or missing page
            // ends the loop.
            if (allStoresReviewsWithReviewAnalytics.isNotEmpty()) {
                totalItems.addAll(allStoresReviewsWithReviewAnalytics)
                offset += limit
            } else {
                break
            }
        }

        return totalItems
    }

    /**
     * Returns the first recipient client linked to the ticket uuid, or null when there is none.
     */
    suspend fun getReviewRecipientClientByTicket(
        ticketUuid: String
    ): ReviewRecipientClient? {
        return graphileClient
            .query(GetReviewRecipientClientByTicketQuery(ticketUuid)).lanteNixExecute()
            .lanteNixData().reviewRecipientClients?.nodes?.firstOrNull()
            ?.reviewRecipientClientFragment?.toClientModel()
    }

    /**
     * Reads reply info for the stores over all pages of 50. The offset comes from a page counter
     * as page * limit, so page 2 starts at offset 100.
     */
    suspend fun getStoresReviewsRepliesInfo(
        storesIds: List<Int>,
        startDate: Instant? = null,
        endDate: Instant? = null
    ): List<StoreReviewInfoReply> {
        val limit = DEFAULT_LIMIT
        val res: MutableList<StoreReviewInfoReply> = mutableListOf()
        var page = 0
        while (true) {
            val items = graphileClient.query(
                GetStoresReviewsReplyInfoQuery(
                    storesIds,
                    limit,
                    page * limit,
                    startDate,
                    endDate
                )
            ).lanteNixExecute().lanteNixData().getStoresReviewsRepliesInfo?.nodes?.map {
                it.storeReviewReplyInfoFragment.toClient()
            }.orEmpty()
            if (items.isNotEmpty()) {
                res.addAll(items)
            } else {
                break
            }
            page++
        }
        return res
    }

    companion object {
        /**
         * Tagged with the class's simple name; simpleName is non-null for a named class, so the
         * assertion holds.
         */
        private val logger = Logger(ReviewClient::class.simpleName!!)
        /**
         * Page size shared by the paginated queries; each loop makes one request per 50 items
         * plus one.
         */
        private const val DEFAULT_LIMIT = 50
    }
}

/**
 * Null entries are dropped from defaultResponsePatterns, and the fragment's behaviourType becomes
 * customBehaviourType. Both enums are converted to their client forms.
 */
fun RawOrganizationConfigFragment.toClient(): ReviewOrganizationConfig = ReviewOrganizationConfig(
    organizationId = organizationId,
    allowInternals = allowInternals,
    allowStoreNotificationEdit = allowStoreNotificationEdit,
    allowSocialMedia = allowSocialMedia,
    authType = authType.toClientSide(),
    defaultResponsePatterns = defaultResponsePatterns.filterNotNull(),
    defaultSocialMediaAccount = defaultSocialMediaAccount,
    customBehaviourType = behaviourType.toClientSide(),
    threadStoresSummarySentimentId = threadStoresSummarySentimentId,
    conversationStoresSummarySentimentId  =conversationStoresSummarySentimentId
)

/**
 * Differs from the raw store mapper only in also mapping the nested organization config when the
 * response carries one. lastAccessDate becomes an Instant by parsing its string form, which throws
 * if the text cannot be parsed as an instant.
 */
fun StoreSetupConfigFragment.toClient(): ReviewStoreConfig = ReviewStoreConfig(
    storeId = storeId,
    threadIdPhase1 = threadIdPhase1,
    threadIdPhase2 = threadIdPhase2,
    threadId = threadId,
    setupFinished = setupFinished,
    threadSentimentAnalyzerId =  threadSentimentAnalyzerId,
    conversationIdPhase1 = conversationIdPhase1,
    conversationIdPhase2 = conversationIdPhase2,
    conversationId = conversationId,
    reviewAnalyzerConversationId = reviewAnalyzerConversationId,
    requireAuthorization = requireAuthorization,
    configOrganizationId = configOrganizationId,
    responsePatterns = responsePatterns.filterNotNull(),
    lastAccessDate = lastAccessDate?.let { Instant.parse(it.toString()) },
    organizationConfig = configOrganization?.rawOrganizationConfigFragment?.toClient()
)


/** In some cases the lastAccessDate is null, but there are previous activity feed
 * If this is the case, the lastUserActivity is used instead
 */
fun StoreSetupConfigWithLastActivityFragment.toClient(): ReviewStoreConfig = ReviewStoreConfig(
    storeId = storeId,
    threadIdPhase1 = threadIdPhase1,
    threadIdPhase2 = threadIdPhase2,
    threadId = threadId,
    setupFinished = setupFinished,
    threadSentimentAnalyzerId =  threadSentimentAnalyzerId,
    conversationIdPhase1 = conversationIdPhase1,
    conversationIdPhase2 = conversationIdPhase2,
    conversationId = conversationId,
    reviewAnalyzerConversationId = reviewAnalyzerConversationId,
    requireAuthorization = requireAuthorization,
    configOrganizationId = configOrganizationId,
    responsePatterns = responsePatterns.filterNotNull(),
    lastAccessDate = lastAccessDate?.let { Instant.parse(it.toString()) } ?: lastUserActivity.nodes.firstOrNull()?.rawActivityFeedFragment?.toClient()?.createTime
)

/**
 * Raw form of the store config mapper: the same fields, but no organizationConfig argument, so the
 * model's own default applies.
 */
fun RawStoreSetupConfigFragment.toClient(): ReviewStoreConfig = ReviewStoreConfig(
    storeId = storeId,
    threadIdPhase1 = threadIdPhase1,
    threadIdPhase2 = threadIdPhase2,
    threadId = threadId,
    setupFinished = setupFinished,
    threadSentimentAnalyzerId =  threadSentimentAnalyzerId,
    conversationIdPhase1 = conversationIdPhase1,
    conversationIdPhase2 = conversationIdPhase2,
    conversationId = conversationId,
    reviewAnalyzerConversationId = reviewAnalyzerConversationId,
    requireAuthorization = requireAuthorization,
    configOrganizationId = configOrganizationId,
    responsePatterns = responsePatterns.filterNotNull(),
    lastAccessDate = lastAccessDate?.let { Instant.parse(it.toString()) },
)


/**
 * createTime is required and is parsed from its string form. status may be null, while actionBy
 * and actionType are converted without a null check.
 */
fun RawActivityFeedFragment.toClient(): ReviewActivityFeed = ReviewActivityFeed(
    reviewId = reviewId,
    status = status?.toClientSide(),
    response = response,
    userId = userId,
    actionBy = actionBy.toClientSide(),
    actionType = actionType.toClientSide(),
    storeId = storeId,
    createTime = Instant.parse(createTime.toString())
)

/**
 * The nested store reply takes its storeId from the store review itself. The published, contacted,
 * ignored, create and update dates are optional and are parsed from their string forms when
 * present. scheduledDate is passed through unparsed.
 */
fun StoreReviewFragment.toClient(): StoreReview = StoreReview(
    storeId = this.storeId,
    attempt = this.attempt,
    reviewId = this.reviewId,
    status = this.status.toClientSide(),
    storeReplyId = this.storeReplyId,
    scheduledDate = this.scheduledDate,
    pageId = this.pageId,
    storeReply = this.storeReply?.let { StoreReviewReply(
        id = it.id,
        storeId = this.storeId,
        comment = it.comment,
        tokensUsed = it.tokensUsed,
        createTime = it.createTime,
        updateTime = it.updateTime,
    ) },
    publishedDate = this.publishedDate?.let { Instant.parse(it.toString()) },
    markAsContactedDate = this.markAsContactedDate?.let { Instant.parse(it.toString()) },
    ignoredDate = this.ignoredDate?.let { Instant.parse(it.toString()) },
    createTime = this.createTime?.let { Instant.parse(it.toString()) },
    updateTime = this.updateTime?.let { Instant.parse(it.toString()) }
)

/**
 * Unlike StoreReviewFragment.toClient, no storeReply is mapped. createTime is asserted non-null,
 * so a row without it throws NullPointerException.
 */
fun RawStoreReviewFragment.toClient(): StoreReview = StoreReview(
    storeId = this.storeId,
    attempt = this.attempt,
    reviewId = this.reviewId,
    status = this.status.toClientSide(),
    storeReplyId = this.storeReplyId,
    scheduledDate = this.scheduledDate,
    pageId = this.pageId,
    publishedDate = this.publishedDate?.let { Instant.parse(it.toString()) },
    markAsContactedDate = this.markAsContactedDate?.let { Instant.parse(it.toString()) },
    ignoredDate = this.ignoredDate?.let { Instant.parse(it.toString()) },
    createTime = Instant.parse(this.createTime!!.toString()),
    updateTime = Instant.parse(this.updateTime.toString())
)

/**
 * Review mapper without reviewer, reply or recipient data. An absent answeredBy defaults to
 * SOCIAL_MEDIA, and reviewDate becomes reviewExternalDate.
 */
fun RawReviewFragment.toClient(): ReviewReview = ReviewReview(
    id = id,
    comment = comment,
    pageId = pageId,
    defaultStatus = defaultStatus?.toClientSide(),
    rating = rating,
    active = active,
    reviewerInfoId = reviewerInfoId,
    storeId = storeId,
    reviewExternalDate = reviewDate,
    type = type.toClientSide(),
    initAnswered = initAnswered,
    answeredBy = answeredBy?.toClientSide() ?: ReviewAnsweredBy.SOCIAL_MEDIA,
    userAnsweredId = userAnsweredId
)

/**
 * Full review mapper. It requires reviewerInfo and throws NullPointerException without it. It maps
 * the reply when present and takes only the first recipient client linked to the review as
 * sentRecipientClient.
 */
fun ReviewFragment.toClient(): ReviewReview = ReviewReview(
    id = id,
    comment = this.comment,
    pageId = this.pageId,
    replyInfo = replyInfo?.let { ReviewReply(
        id = it.id,
        response = it.response,
        pageId = it.pageId,
        externalReplyDate = it.externalReplyDate
    ) },
    defaultStatus = this.defaultStatus?.toClientSide(),
    rating = rating,
    active = active,
    reviewer = reviewerInfo!!.let { ReviewReviewer(
        id = it.id,
        name = it.name,
        pageId = it.pageId,
        photoUrl = it.photoUrl
    ) },
    reviewerInfoId = reviewerInfoId,
    storeId = this.storeId,
    reviewExternalDate = this.reviewDate,
    type = type.toClientSide(),
    initAnswered = this.initAnswered,
    answeredBy = answeredBy?.toClientSide() ?: ReviewAnsweredBy.SOCIAL_MEDIA,
    userAnsweredId = userAnsweredId,
    sentRecipientClient = reviewRecipientClientsByReviewId.nodes.firstOrNull()?.reviewRecipientClientWithTicketInfoFragment?.let{
        // The recipient built here always has isCheckinOrigin false. A missing wasAnswered becomes
        // false, and a missing sendStatus becomes PUBLISHED. ticketData comes from the first
        // ticket only, with null service and device-fix entries dropped.
        ReviewRecipientClient(
            id = it.id,
            storeId = it.storeId,
            reviewId = it.reviewId,
            email = it.email,
            countryCode = it.countryCode,
            phone =  it.phone,
            firstName = it.firstName,
            lastName = it.lastName,
            additionalInfo = it.additionalInfo,
            externalId = it.externalId,
            wasAnswered =it.wasAnswered ?: false,
            originLocation = it.originLocation.toClientSide(),
            isCheckinOrigin =  false,
            sendStatus = it.sendStatus?.toClientSide() ?: ReviewSentRecipientClientStatus.PUBLISHED,
            ticketData = it.ticketInfo.nodes.firstOrNull()?.let{
                t-> CprReviewTicketInfo(
                    services = t.services?.filterNotNull() ?: listOf(),
                    deviceFix = t.deviceFix?.filterNotNull() ?: listOf()
            )
            }
        )
    }
)

/**
 * country is filled from the country's zoneId. Both countryByCountry and that zoneId must be
 * present, or the mapper throws NullPointerException. The request-info and reply-info lists start
 * empty, and this mapper does not fill them.
 */
fun StoreReviewInfoFragment.toStore(): StoreReviewInfo = StoreReviewInfo(
    id = this.id,
    name = this.name,
    email = this.email,
    organizationId = this.organizationId,
    externalId = this.externalId,
    country = this.countryByCountry!!.zoneId!!,
    language =  this.language,
    zoneId = this.zoneId,
    lastReviewRequestInfo = emptyList(),
    lastReviewInfoReply = emptyList()
)

/**
 * Requires store for the id and name, throwing NullPointerException without it, although
 * externalId is read null-safely. An absent rating becomes 0.0 and absent counts become 0.
 */
fun StoreSocialMediaPageReportsFragment.toClient() = StoreSocialMediaPageReport(
    externalId = store?.externalId,
    storeId = store!!.id,
    storeName = store!!.name,
    rating = this.averageRating ?: 0.0,
    internalReviews = this.internalReviews ?: 0,
    socialMediaReviews = this.socialMediaReviews ?: 0
)

/**
 * rating, type and status are asserted non-null. sentimentType is converted with valueOf, which
 * throws IllegalArgumentException for a name that is not an enum constant; type and status go
 * through toEnumType instead. reviewDate is required and parsed from its string form.
 */
fun StoreReviewReplyInfoFragment.toClient(): StoreReviewInfoReply = StoreReviewInfoReply(
    storeId = this.storeId,
    rating = this.rating!!,
    reviewType =  ReviewReviewTypes.toEnumType(this.type!!),
    sentimentType = this.sentimentType?.let{ ReviewSentimentTypes.valueOf(it) },
    status = ReviewReviewStatus.toEnumType(this.status!!),
    storeStatus = this.storeStatus?.let{ ReviewReviewStatus.toEnumType(it) },
    publishedDate = this.publishedDate?.let { Instant.parse(it.toString()) },
    reviewDate = Instant.parse(this.reviewDate.toString()),
    contactedDate = this.contactedDate?.let { Instant.parse(it.toString()) },
    ignoredDate = this.ignoredDate?.let { Instant.parse(it.toString()) },
    externalReplyDate = this.externalReplyDate?.let { Instant.parse(it.toString()) }
)

/**
 * storeId, rating and type must be present, and reviewDate is parsed from its string form.
 */
fun StoreReviewRatingInfoFragment.toClient(): StoreReviewStarInfo = StoreReviewStarInfo(
    storeId = this.storeId!!,
    rating = this.rating!!,
    reviewType =  ReviewReviewTypes.toEnumType(this.type!!),
    reviewDate = Instant.parse(this.reviewDate.toString())
)

/**
 * originLocation, smsStatus and emailStatus are converted with valueOf, which throws
 * IllegalArgumentException for an unknown name. The e-mail timestamps are passed through unparsed,
 * and both sent counts are asserted non-null.
 */
fun StoreReviewRequestInfoFragment.toClient(): StoreReviewRequestInfo = StoreReviewRequestInfo(
    storeId = this.storeId!!,
    sentSms = this.sentSms!!,
    sentEmail = this.sentEmail!!,
    originLocation = ReviewRecipientOriginLocationTypes.valueOf(this.originLocation!!),
    sentDate = Instant.parse(this.sentDate.toString()),
    smsStatus = this.smsStatus?.let { ReviewSmsStatus.valueOf(it) },
    emailStatus = this.emailStatus?.let { ReviewEmailStatus.valueOf(it) },
    emailProcessedTime = this.emailProcessedTime,
    emailErrorTime = this.emailErrorTime,
    emailDeliveredTime = this.emailDeliveredTime,
    emailClickedTime = this.emailClickedTime,
    emailOpenedTime = this.emailOpenedTime
)

/**
 * storeId and review are required. The analytics part is optional, and when present its five lists
 * lose their null entries.
 */
fun ReviewWithReviewAnalyticsInfoFragment.toClient(): ReviewReviewAnalytics = ReviewReviewAnalytics(
    storeId = this.storeId!!,
    review = this.review!!.rawReviewFragment.toClient(),
    reviewAnalytics = this.reviewAnalytics?.let{ reviewAnalytics->
        reviewAnalytics.reviewAnalyticsFragment.let {r-> ReviewAnalytics(
            reviewId = r.reviewId,
            sentimentType = r.sentimentType.toClientSide(),
            summary = r.summary,
            score = r.score,
            highlights = r.highlights.filterNotNull(),
            expressions = r.expressions.filterNotNull(),
            criticisms = r.criticisms.filterNotNull(),
            suggestions = r.suggestions.filterNotNull(),
            emotions = r.emotions.filterNotNull()
        ) }
    }
)


/**
 * Keeps only the recipient's first e-mail and first SMS record. A missing wasAnswered becomes
 * false, and a missing sendStatus becomes PUBLISHED. isCheckinOrigin is read from the fragment
 * here, unlike the recipient built in ReviewFragment.toClient.
 */
fun ReviewRecipientFullNotificationClientFragment.toClientModel(): ReviewRecipientClient {

    return ReviewRecipientClient(
        id = this.id,
        storeId = this.storeId,
        reviewId = this.reviewId,
        email = this.email,
        countryCode = this.countryCode,
        phone = this.phone,
        firstName = this.firstName,
        lastName = this.lastName,
        additionalInfo = this.additionalInfo,
        externalId = this.externalId,
        wasAnswered = this.wasAnswered ?: false,
        originLocation = this.originLocation.toClientSide(),
        isCheckinOrigin = this.isCheckinOrigin,
        createTime = this.createTime,
        updateTime = this.updateTime,
        emails = this.reviewRecipientEmails.nodes.firstOrNull()?.reviewRecipientEmailFragment?.toClientModel(),
        sms = this.reviewRecipientSms.nodes.firstOrNull()?.reviewRecipientSmsFragment?.toClientModel(),
        scheduledTime = this.scheduledTime?.let { Instant.parse(it.toString()) },
        sendStatus = this.sendStatus?.toClientSide() ?: ReviewSentRecipientClientStatus.PUBLISHED
    )
}

/**
 * A null content becomes an empty string, and status is converted to the client enum.
 */
fun ReviewRecipientSmsFragment.toClientModel(): ReviewRecipientSms {

    return ReviewRecipientSms(
        id = this.id,
        reviewRecipientClientId = this.reviewRecipientClientId,
        storeId = this.storeId,
        smsId = this.smsId,
        status = this.status.toClientSide(),
        content = this.content ?: "",
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}

/**
 * Builds the same ReviewRecipientSms as toClientModel above, field for field.
 * ReviewRecipientClientFragment.toClientModel calls it under this name.
 */
fun ReviewRecipientSmsFragment.toReviewRecipientSms(): ReviewRecipientSms {

    return ReviewRecipientSms(
        id = this.id,
        reviewRecipientClientId = this.reviewRecipientClientId,
        storeId = this.storeId,
        smsId = this.smsId,
        status = this.status.toClientSide(),
        content = this.content ?: "",
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}

/**
 * Field-for-field mapping of an e-mail record; only status is converted to the client enum, and
 * the timestamps pass through unchanged.
 */
fun ReviewRecipientEmailFragment.toClientModel(): ReviewRecipientEmail{
    return ReviewRecipientEmail(
        id = this.id,
        storeId = this.storeId,
        reviewRecipientClientId = this.reviewRecipientClientId,
        status = this.status.toClientSide(),
        templateId = this.templateId,
        messageId = this.messageId,
        content = this.content,
        createTime = this.createTime,
        updateTime = this.updateTime,
        processedTime = this.processedTime,
        errorTime = this.errorTime,
        deliveredTime = this.deliveredTime,
        clickedTime = this.clickedTime,
        openedTime = this.openedTime,
    )
}

/**
 * Field-for-field mapping of an e-mail config, including the signature text and both timestamps.
 */
fun ReviewConfigEmailFragment.toClientModel(): ReviewEmailConfig {
    return ReviewEmailConfig(
        id = this.id,
        storeId = this.storeId,
        subject = this.subject,
        preview = this.preview,
        title = this.title,
        negativeText = this.negativeText,
        positiveText = this.positiveText,
        signatureText = this.signatureText,
        content = this.content,
        createTime = this.createTime,
        updateTime = this.updateTime
    )
}

/**
 * Field-for-field mapping of an SMS config.
 */
fun ReviewConfigSmsFragment.toClientModel(): ReviewSmsConfig =
    ReviewSmsConfig(
        id = this.id,
        storeId = this.storeId,
        content = this.content,
        createTime = this.createTime,
        updateTime = this.updateTime
    )

/**
 * Field-for-field mapping of a website config, including the per-star texts and both confirmation
 * texts.
 */
fun ReviewConfigWebsitesFragment.toClientModel(): ReviewWebsiteConfig{
    return ReviewWebsiteConfig(
        id = this.id,
        storeId = this.storeId,
        title = this.title,
        oneStarText = this.oneStarText,
        twoStarText = this.twoStarText,
        threeStarText = this.threeStarText,
        fourStarText = this.fourStarText,
        fiveStarText = this.fiveStarText,
        isOpenFieldMandatory = this.isOpenFieldMandatory,
        buttonText = this.buttonText,
        content = this.content,
        createTime = this.createTime,
        updateTime = this.updateTime,
        confirmationTitle = this.confirmationTitle,
        confirmationSubtitle = this.confirmationSubtitle
    )
}

/**
 * Same shape as the full notification mapper, but the SMS record goes through
 * toReviewRecipientSms. The lookups by id and by ticket use this mapper.
 */
fun ReviewRecipientClientFragment.toClientModel(): ReviewRecipientClient {

    return ReviewRecipientClient(
        id = this.id,
        storeId = this.storeId,
        reviewId = this.reviewId,
        email = this.email,
        countryCode = this.countryCode,
        phone = this.phone,
        firstName = this.firstName,
        lastName = this.lastName,
        additionalInfo = this.additionalInfo,
        externalId = this.externalId,
        wasAnswered = this.wasAnswered ?: false,
        originLocation = this.originLocation.toClientSide(),
        isCheckinOrigin = this.isCheckinOrigin,
        createTime = this.createTime,
        updateTime = this.updateTime,
        emails = this.reviewRecipientEmails.nodes.firstOrNull()?.reviewRecipientEmailFragment?.toClientModel(),
        sms = this.reviewRecipientSms.nodes.firstOrNull()?.reviewRecipientSmsFragment?.toReviewRecipientSms(),
        scheduledTime = this.scheduledTime?.let { Instant.parse(it.toString()) },
        sendStatus = this.sendStatus?.toClientSide() ?: ReviewSentRecipientClientStatus.PUBLISHED,
    )
}

/**
 * Maps the counters together with the store, month and year key into the client record.
 */
fun ReviewRecipientNotificationMonthlyRecordStoreFragment.toClientModel(): ReviewRecipientNotificationMonthlyStoreRecord {

    return ReviewRecipientNotificationMonthlyStoreRecord(
        storeId = this.storeId,
        month = this.month,
        year = this.year,
        emailsProcessed = this.emailsProcessed,
        emailsReceived = this.emailsReceived,
        emailsOpened = this.emailsOpened,
        emailsClicked = this.emailsClicked,
        emailsBounced = this.emailsBounced,
        smsSent = this.smsSent,
        smsError = this.smsError,
        recipientClientsProcessed = this.recipientClientsProcessed,
        extraAllowedRecipientClients = this.extraAllowedRecipientClients,
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}

/**
 * Maps the organization settings, with each nested config mapped when the fragment carries it and
 * left null otherwise.
 */
fun ReviewRecipientOrganizationConfigNotificationWithAllConfigsFragment.toClientModel(): ReviewOrganizationConfigNotifications {
    val sms = this.configSms?.reviewConfigSmsFragment?.toClientModel()
    val email = this.configEmail?.reviewConfigEmailFragment?.toClientModel()
    val website = this.configWebsite?.reviewConfigWebsitesFragment?.toClientModel()

    return ReviewOrganizationConfigNotifications(
        organizationId = this.organizationId,
        allowEmail = this.allowEmail,
        allowSms = this.allowSms,
        configEmailId = this.configEmailId,
        configSmsId = this.configSmsId,
        configWebsiteId = this.configWebsiteId,
        configEmail = email,
        configSms = sms,
        configWebsite = website,
        recipientClientsLimit = this.recipientClientsLimit,
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}

/**
 * Store counterpart of the mapper above, which also carries delayReviewRequestTime.
 */
fun ReviewRecipientConfigNotificationWithAllConfigsFragment.toClientModel(): ReviewStoreConfigNotifications {
    val sms = this.configSms?.reviewConfigSmsFragment?.toClientModel()
    val email = this.configEmail?.reviewConfigEmailFragment?.toClientModel()
    val website = this.configWebsite?.reviewConfigWebsitesFragment?.toClientModel()

    return ReviewStoreConfigNotifications(
        storeId = this.storeId,
        allowEmail = this.allowEmail,
        allowSms = this.allowSms,
        configEmailId = this.configEmailId,
        configSmsId = this.configSmsId,
        configWebsiteId = this.configWebsiteId,
        configEmail = email,
        configSms = sms,
        configWebsite = website,
        recipientClientsLimit = this.recipientClientsLimit,
        delayReviewRequestTime = this.delayReviewRequestTime,
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}

/**
 * Settings without nested configs. The three config ids are kept, but configEmail, configSms and
 * configWebsite are left to the model's defaults.
 */
fun ReviewRecipientOrganizationConfigNotificationFragment.toClientModel(): ReviewOrganizationConfigNotifications {
    return ReviewOrganizationConfigNotifications(
        organizationId = this.organizationId,
        allowEmail = this.allowEmail,
        allowSms = this.allowSms,
        configEmailId = this.configEmailId,
        configSmsId = this.configSmsId,
        configWebsiteId = this.configWebsiteId,
        recipientClientsLimit = this.recipientClientsLimit,
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}


/**
 * Store settings without nested configs, as returned by the plain store lookup and by
 * updateReviewRecipientStoreNotificationConfig.
 */
fun ReviewRecipientConfigNotificationFragment.toClientModel(): ReviewStoreConfigNotifications {
    return ReviewStoreConfigNotifications(
        storeId = this.storeId,
        allowEmail = this.allowEmail,
        allowSms = this.allowSms,
        configEmailId = this.configEmailId,
        configSmsId = this.configSmsId,
        configWebsiteId = this.configWebsiteId,
        recipientClientsLimit = this.recipientClientsLimit,
        delayReviewRequestTime = this.delayReviewRequestTime,
        createTime = this.createTime,
        updateTime = this.updateTime,
    )
}
