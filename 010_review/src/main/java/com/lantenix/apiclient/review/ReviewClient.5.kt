package com.lantenix.apiclient.review

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.review.ReviewOpenAiContextMigration
import com.lantenix.client.model.review.ReviewOrganizationConfig
import com.lantenix.client.model.review.ReviewResponse
import com.lantenix.client.model.review.ReviewReviewer
import com.lantenix.service.graphql.CreateReviewResponseMutation
import com.lantenix.service.graphql.CreateReviewReviewerMutation
import com.lantenix.service.graphql.GetAllReviewConfigOrganizationsQuery
import com.lantenix.service.graphql.GetOpenAiContextMigrationStatusQuery
import com.lantenix.service.graphql.GetReviewConfigOrganizationsQuery
import com.lantenix.service.graphql.UpsertOpenAiContextMigrationMutation
import com.lantenix.service.graphql.type.CreateReviewInfoReplyInput
import com.lantenix.service.graphql.type.CreateReviewInfoReviewerInput
import com.lantenix.service.graphql.type.ReviewInfoReplyInput
import com.lantenix.service.graphql.type.ReviewInfoReviewerInput
import com.lantenix.service.graphql.type.UpsertOpenAiContextMigrationInput
import com.apollographql.apollo.api.Optional

class ReviewClient {
    companion object

    /**
     * A missing connection or node list gives an empty list rather than null.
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
     * Offset paging stops only on an empty page, so a final empty query is always sent. For
     * example, 250 rows take queries at offsets 0, 100, 200 and 300.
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

            // Missing nodes count as an empty page and also end the loop.
            if (page.isEmpty()) {
                break
            }

            result += page
            offset += pageSize
        }

        return result
    }

    suspend fun getOpenAiContextMigrationStatus(legacyThreadId: String): String? {
        return graphileClient.query(
            GetOpenAiContextMigrationStatusQuery(legacyThreadId)
        )
            .lanteNixExecute()
            .lanteNixData()
            .getOpenAiContextMigrationStatus
    }

    /**
     * Returns false, never null, when the payload or its boolean is missing, because of the ==
     * true comparison.
     */
    suspend fun upsertOpenAiContextMigration(entity: ReviewOpenAiContextMigration): Boolean {
        // Optional.present is used even for nullable fields, so a null such as lastError is sent
        // as an explicit null rather than omitted, and the upsert writes it.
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
        // Throws NullPointerException if the mutation payload or the created reply is null. The
        // nullable return type only carries a null id.
        return response!!.reviewInfoReply!!.id
    }

    suspend fun createInfoReviewer(entity: ReviewReviewer): String? {
        val response = graphileClient.mutation(
            CreateReviewReviewerMutation(
                CreateReviewInfoReviewerInput(
                    reviewInfoReviewer = ReviewInfoReviewerInput(
                        name = entity.name,
                        photoUrl = Optional.present(entity.photoUrl),
                        googleId = Optional.present(entity.pageId),
                        organizationId = Optional.present(entity.storeId)
                    )
                )
            )
        )
            .lanteNixExecute()
            .lanteNixData()
            .createReviewInfoReviewer
        // Throws NullPointerException if the payload or the created reviewer is null. A null
        // result can only come from a null id.
        return response!!.reviewInfoReviewer!!.id
    }
}
