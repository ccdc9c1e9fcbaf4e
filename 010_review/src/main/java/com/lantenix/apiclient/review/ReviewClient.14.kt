package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewEmailConfig
import com.lantenix.client.model.review.ReviewOrganizationConfig
import com.lantenix.client.model.review.ReviewOrganizationConfigNotifications
import com.lantenix.client.model.review.ReviewSmsConfig
import com.lantenix.client.model.review.ReviewStoreConfigNotifications
import com.lantenix.client.model.review.ReviewWebsiteConfig
import com.lantenix.client.model.review.toGraphQl
import com.lantenix.service.graphql.InsertOrSelectReviewConfigEmailMutation
import com.lantenix.service.graphql.InsertOrSelectReviewConfigOrganizationMutation
import com.lantenix.service.graphql.type.InsertOrSelectReviewConfigOrganizationInput
import com.apollographql.apollo.api.Optional
import com.devit.logger.Logger.Level
import kotlinx.coroutines.coroutineScope

class ReviewClient {

    companion object {
        /**
         * The level comes from the per-class logLevel entry and falls back to DEBUG when there is
         * none.
         */
        private val logger = LoggerFactory.setupLogger(ReviewClient::class.java){
            logLevel[ReviewClient::class.java] ?: Level.DEBUG
        }
    }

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
        // Any failure from work started inside the block is rethrown by coroutineScope once its
        // other children are cancelled, so the catch below sees it.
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
    } catch (e: Exception) {
        // The stack trace is logged only when the exception has no message, and the caller gets
        // null rather than an exception.
        logger.e { e.message ?: e.stackTraceToString() }
        null
    }

    /**
     * Same contract as the store variant, without a review request delay.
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
    } catch (e: Exception) {
        logger.e { e.message ?: e.stackTraceToString() }
        null
    }

    /**
     * Unlike the two wrappers above, errors here propagate to the caller. Null means the response
     * held no organization config, and only the first returned row is used.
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
     * storeId and organizationId both default to null and are passed through unchanged. Only the
     * first returned email config is mapped, and null means none came back.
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


}
