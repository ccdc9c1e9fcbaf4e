package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewSmsConfig
import com.lantenix.client.model.review.ReviewWebsiteConfig
import com.lantenix.client.model.review.TrainingReview
import com.lantenix.service.graphql.CreateOrUpdateReviewTrainingMutation
import com.lantenix.service.graphql.InsertOrSelectReviewConfigSmsMutation
import com.lantenix.service.graphql.InsertOrSelectReviewConfigWebPageMutation
import com.lantenix.service.graphql.InsertOrUpdateReviewStoreConfigNotificationMutation
import com.lantenix.service.graphql.type.InsertOrUpdateReviewTrainingInput
import com.apollographql.apollo.api.Optional

/**
 * Each call sends one GraphQL mutation and maps its payload, or returns null when the payload is
 * absent.
 */
class ReviewClient {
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

        // Only the first returned row is used. A missing payload or an empty list yields null
        // rather than an error.
        return result.insertOrSelectReviewConfigSms
            ?.reviewConfigSms
            ?.firstOrNull()
            ?.reviewConfigSmsFragment
            ?.toClientModel()
    }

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

        // As with the SMS config, only the first returned row is mapped, and an empty list gives
        // null.
        return result.insertOrSelectReviewConfigWebpage
            ?.reviewConfigWebsites
            ?.firstOrNull()
            ?.reviewConfigWebsitesFragment
            ?.toClientModel()
    }

    suspend fun insertOrUpdateTrainingReview(entity: TrainingReview) {
        // Every field is wrapped in Optional.present, so a null id or comment is sent as an
        // explicit null instead of being omitted.
        val mutation = CreateOrUpdateReviewTrainingMutation(
            input = InsertOrUpdateReviewTrainingInput(
                id = Optional.present(entity.id),
                comment = Optional.present(entity.comment),
                rating = Optional.present(entity.rating),
                active = Optional.present(entity.active),
            )
        )
        // The response data is never read, so this call returns nothing to show the stored values.
        graphileClient.mutation(mutation)
            .lanteNixExecute()
    }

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
        // The Kotlin parameter delayReviewRequestTime maps to the mutation argument
        // delayReviewRequest, so the names differ.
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
        // Returns null when the mutation payload is missing.
        return result.insertOrUpdateReviewRecipientStoreConfigNotifications?.integer
    }
}
