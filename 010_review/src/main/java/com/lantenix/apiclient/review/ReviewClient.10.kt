package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewEmailConfig
import com.lantenix.client.model.review.ReviewRecipientEmail
import com.lantenix.client.model.review.ReviewSmsConfig
import com.lantenix.client.model.review.ReviewWebsiteConfig
import com.lantenix.client.model.review.toGraphQl
import com.lantenix.service.graphql.CreateReviewRecipientEmailMutation
import com.lantenix.service.graphql.GetReviewConfigEmailByStoreIdQuery
import com.lantenix.service.graphql.GetReviewConfigSMSByStoreIdQuery
import com.lantenix.service.graphql.GetReviewConfigWebsiteByStoreIdQuery
import com.lantenix.service.graphql.GetReviewRecipientEmailByMessageIdQuery
import com.lantenix.service.graphql.UpdateReviewRecipientEmailMutation
import com.lantenix.service.graphql.type.CreateReviewRecipientEmailInput
import com.lantenix.service.graphql.type.ReviewRecipientEmailInput
import com.lantenix.service.graphql.type.ReviewRecipientEmailPatch
import com.lantenix.service.graphql.type.UpdateReviewRecipientEmailInput
import com.apollographql.apollo.api.Optional

public class ReviewClient {
    /**
     * GraphQL
     */
    public suspend fun createReviewRecipientEmail(email: ReviewRecipientEmail): String {
        // Optional.present sends a null templateId, messageId, content or errorTime as an explicit
        // null instead of omitting the field.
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
        // Throws if the mutation returns no payload or no created record, so callers always get an
        // id.
        return graphileClient.mutation(CreateReviewRecipientEmailMutation(airgramReviewRecipientEmailInput))
            .lanteNixExecute()
            .lanteNixData()
            .createReviewRecipientEmail!!
            .reviewRecipientEmail!!
            .reviewRecipientEmailFragment
            .id
    }

    /**
     * Takes only the first matching node and ignores any others; returns null when the store has
     * none.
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
     * Returns null when no recipient email has this message id.
     */
    public suspend fun getReviewClientEmailByMessageId(messageId: String): ReviewRecipientEmail? {
        return graphileClient.query(GetReviewRecipientEmailByMessageIdQuery(messageId))
            .lanteNixExecute()
            .lanteNixData()
            .reviewRecipientEmailByMessageId
            ?.reviewRecipientEmailFragment
            ?.toClientModel()
    }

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
     * Every patch field is sent as present, so a null time or status goes to the server as an
     * explicit null rather than being left out of the patch.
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
        // The email must already carry an id; a null id throws before any request is made.
        val airgramUpdateReviewRecipientEmailInput =
            UpdateReviewRecipientEmailInput(
                reviewRecipientEmailPatch = airgramReviewRecipientEmailPatch,
                id = email.id!!,
            )

        // Throws if the update returns no payload or no record.
        return graphileClient.mutation(UpdateReviewRecipientEmailMutation(airgramUpdateReviewRecipientEmailInput))
            .lanteNixExecute()
            .lanteNixData()
            .updateReviewRecipientEmail!!
            .reviewRecipientEmail!!
            .reviewRecipientEmailFragment
            .toClientModel()
    }
}
