package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewEmailConfig
import com.lantenix.client.model.review.ReviewSmsConfig
import com.lantenix.client.model.review.ReviewStoreConfigNotifications
import com.lantenix.client.model.review.ReviewWebsiteConfig
import com.lantenix.service.graphql.GetReviewFullConfigNotificationsByStoreIdQuery
import com.lantenix.service.graphql.UpdateReviewConfigEmailMutation
import com.lantenix.service.graphql.UpdateReviewConfigSmsMutation
import com.lantenix.service.graphql.UpdateReviewConfigWebsiteMutation
import com.lantenix.service.graphql.UpdateReviewRecipientNotificationConfigStoresMutation
import com.lantenix.service.graphql.type.ReviewConfigEmailPatch
import com.lantenix.service.graphql.type.ReviewConfigSmPatch
import com.lantenix.service.graphql.type.ReviewConfigWebsitePatch
import com.lantenix.service.graphql.type.ReviewRecipientStoreConfigNotificationPatch
import com.lantenix.service.graphql.type.UpdateReviewConfigEmailInput
import com.lantenix.service.graphql.type.UpdateReviewConfigSmInput
import com.lantenix.service.graphql.type.UpdateReviewConfigWebsiteInput
import com.lantenix.service.graphql.type.UpdateReviewRecipientStoreConfigNotificationInput
import com.apollographql.apollo.api.Optional

class ReviewClient {

    /**
     * Fetches the store's notification settings together with all its linked configs. A store with
     * no settings row makes the !! below throw NullPointerException instead of returning null.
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

    suspend fun updateReviewRecipientStoreNotificationConfig(
        storeConfig: ReviewStoreConfigNotifications,
    ): ReviewStoreConfigNotifications {

        // Every field is wrapped in Optional.present, so a null value is sent as an explicit null
        // rather than left out. The patch overwrites all five columns, and callers must pass
        // current values for fields they don't mean to change.
        val reviewRecipientStoreConfigNotification = ReviewRecipientStoreConfigNotificationPatch(
            emailConfigId = Optional.present(storeConfig.emailConfigId),
            smsConfigId = Optional.present(storeConfig.smsConfigId),
            websiteConfigId = Optional.present(storeConfig.websiteConfigId),
            allowSms = Optional.present(storeConfig.allowSms),
            allowEmail = Optional.present(storeConfig.allowEmail),
        )

        // The row is addressed by storeId, not by a separate settings id.
        val requestUpdate = UpdateReviewRecipientStoreConfigNotificationInput(
            reviewRecipientStoreConfigNotificationPatch = reviewRecipientStoreConfigNotification,
            id = storeConfig.storeId
        )

        val queryUpdateRequest = UpdateReviewRecipientNotificationConfigStoresMutation(
            input = requestUpdate
        )

        // Maps a different fragment than the getter does, so the returned model may not be filled
        // in the same way as the getter's result. A null mutation payload throws.
        return graphileClient
            .mutation(queryUpdateRequest)
            .lanteNixExecute()
            .lanteNixData()
            .updateReviewRecipientStoreConfigNotification!!
            .reviewRecipientStoreConfigNotification!!
            .reviewRecipientConfigNotificationFragment
            .toClientModel()
    }

    suspend fun updateStoreReviewEmailConfig(emailConfig: ReviewEmailConfig): String {
        // All seven text fields are sent as present values, so a null property clears that field
        // on the server.
        val reviewConfigEmail = ReviewConfigEmailPatch(
            subject = Optional.present(emailConfig.subject),
            preview = Optional.present(emailConfig.preview),
            title = Optional.present(emailConfig.title),
            negativeText = Optional.present(emailConfig.negativeText),
            positiveText = Optional.present(emailConfig.positiveText),
            signatureText = Optional.present(emailConfig.signatureText),
            content = Optional.present(emailConfig.content),
        )

        // Only an existing config can be updated here. A config whose id is null throws before any
        // request is sent.
        val requestUpdate = UpdateReviewConfigEmailInput(
            reviewConfigEmailPatch = reviewConfigEmail,
            id = emailConfig.id!!
        )

        val queryUpdateRequest = UpdateReviewConfigEmailMutation(
            input = requestUpdate
        )

        // Returns only the id of the updated row, not its new content.
        return graphileClient
            .mutation(queryUpdateRequest)
            .lanteNixExecute()
            .lanteNixData()
            .updateReviewConfigEmail!!
            .reviewConfigEmail!!
            .reviewConfigEmailFragment
            .id
    }

    suspend fun updateStoreReviewSmsConfig(smsConfig: ReviewSmsConfig): String {
        // Only content is patched. Optional.Present sends a null content as an explicit null.
        val reviewSmsConfigPatch = ReviewConfigSmPatch(
            content = Optional.Present(smsConfig.content),
        )

        val updateInput = UpdateReviewConfigSmInput(
            reviewConfigSmPatch = reviewSmsConfigPatch,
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

    suspend fun updateStoreReviewWebsiteConfig(websiteConfig: ReviewWebsiteConfig): String {
        // All eleven fields are sent, so this is a full overwrite of the website config rather
        // than a partial change.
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
            reviewConfigWebsitePatch = reviewWebsiteConfigPatch,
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

}
