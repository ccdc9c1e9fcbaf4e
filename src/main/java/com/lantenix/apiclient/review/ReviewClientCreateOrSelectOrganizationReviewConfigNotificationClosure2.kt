/*
 * Builds an organization's review notification settings in one suspend call. It asks ReviewClient
 * for an email config, an SMS config and a website config, each seeded from the given defaults. It
 * then sends an InsertOrSelectReviewOrganizationConfigNotificationMutation through
 * reviewClient.graphileClient, linking the three config ids with the allow flags and the recipient
 * limit. The three config calls run one after another and must all finish first, because the
 * mutation takes their ids. The result is the first returned row mapped to a client model, with
 * its config fields replaced by the three configs fetched here.
 */
package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewEmailConfig
import com.lantenix.client.model.review.ReviewOrganizationConfigNotifications
import com.lantenix.client.model.review.ReviewSmsConfig
import com.lantenix.client.model.review.ReviewWebsiteConfig
import com.lantenix.service.graphql.InsertOrSelectReviewOrganizationConfigNotificationMutation
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the suspend function type, so an instance can be passed wherever a suspend
 * (CoroutineScope) -> ReviewOrganizationConfigNotifications? block is expected; every value it
 * uses is fixed at construction.
 */
internal class ReviewClientCreateOrSelectOrganizationReviewConfigNotificationClosure2(
    private val reviewClient: ReviewClient,
    private val organizationId: Int,
    private val defaultEmailConfig: ReviewEmailConfig,
    private val defaultSmsConfig: ReviewSmsConfig,
    private val defaultWebsiteConfig: ReviewWebsiteConfig,
    private val allowEmail: Boolean,
    private val allowSms: Boolean,
    private val recipientClientsLimit: Int,
) : suspend (CoroutineScope) -> ReviewOrganizationConfigNotifications? {

    /**
     * Returns null when the response has no payload, no rows, or no fragment on the first row, and
     * throws IllegalStateException from check when a config is missing.
     */
    override suspend fun invoke(scope: CoroutineScope): ReviewOrganizationConfigNotifications? {

        // Maps each field of defaultEmailConfig onto the call by name; signatureText is passed as
        // signature.
        val emailConfig = reviewClient.insertOrSelectReviewEmailConfig(
            organizationId = organizationId,
            subject = defaultEmailConfig.subject,
            preview = defaultEmailConfig.preview,
            title = defaultEmailConfig.title,
            negativeText = defaultEmailConfig.negativeText,
            positiveText = defaultEmailConfig.positiveText,
            content = defaultEmailConfig.content,
            signature = defaultEmailConfig.signatureText,
        )

        val smsConfig = reviewClient.insertOrSelectReviewSmsConfig(
            organizationId = organizationId,
            content = defaultSmsConfig.content,
        )

        // Passes each field of defaultWebsiteConfig through unchanged; unlike the email and SMS
        // results, only this result's nullness is checked below, not its id.
        val webPageConfig = reviewClient.insertOrSelectReviewWebsiteConfig(
            organizationId = organizationId,
            title = defaultWebsiteConfig.title,
            oneStarText = defaultWebsiteConfig.oneStarText,
            twoStarText = defaultWebsiteConfig.twoStarText,
            threeStarText = defaultWebsiteConfig.threeStarText,
            fourStarText = defaultWebsiteConfig.fourStarText,
            fiveStarText = defaultWebsiteConfig.fiveStarText,
            isOpenFieldMandatory = defaultWebsiteConfig.isOpenFieldMandatory,
            buttonText = defaultWebsiteConfig.buttonText,
            content = defaultWebsiteConfig.content,
            confirmationTitle = defaultWebsiteConfig.confirmationTitle,
            confirmationSubtitle = defaultWebsiteConfig.confirmationSubtitle,
        )

        // Every config must exist (email and sms with a non-blank id) before linking them
        val validateConfig = (emailConfig?.id.isNullOrBlank().not()) &&
                    (smsConfig?.id.isNullOrBlank().not()) &&
                    (webPageConfig!=null)

        // On failure the message reports one boolean per config; for example, an email config with
        // id "" and the others present gives email?false, sms?true and webPage?true.
        check(validateConfig){"Couldn´t create some notification config email?${emailConfig?.id.isNullOrBlank().not()}" +
                "sms?${smsConfig?.id.isNullOrBlank().not()}" +
                "webPage?${webPageConfig!=null}"
        }

        // The !! below cannot throw once check has passed, since check proved each of those values
        // non-null. The copy keeps the mapped row's other fields but puts in the configs obtained
        // above, so callers get those objects rather than whatever the fragment mapped.
        return reviewClient.graphileClient
            .mutation(
                InsertOrSelectReviewOrganizationConfigNotificationMutation(
                    organizationId = organizationId,
                    allowSmsNotification = allowSms,
                    allowEmailNotification = allowEmail,
                    reviewEmailConfigId = emailConfig?.id!!,
                    reviewSmsConfigId = smsConfig?.id!!,
                    reviewWebsiteConfigId = webPageConfig!!.id,
                    recipientClientsLimit = recipientClientsLimit,
                )
            )
            .lanteNixExecute()
            .lanteNixData()
            .insertOrSelectReviewRecipientOrganizationConfigNotificat
            ?.reviewRecipientOrganizationConfigNotifications
            ?.firstOrNull()
            ?.reviewRecipientOrganizationConfigNotificationWithAllConfigsFragment
            ?.toClientModel()
            ?.copy(
                configEmail = emailConfig,
                configSms = smsConfig,
                configWebsite = webPageConfig
            )

    }
}
