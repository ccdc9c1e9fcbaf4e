package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** The review setup of a store: its assistant threads and conversations and reply patterns. */
data class ReviewStoreConfig(
    val storeId: Int,
    val threadIdPhase1: String? = null,
    val threadIdPhase2: String? = null,
    val threadId: String? = null,
    val setupFinished: Boolean? = null,
    val threadSentimentAnalyzerId: String? = null,
    val conversationIdPhase1: String? = null,
    val conversationIdPhase2: String? = null,
    val conversationId: String? = null,
    val reviewAnalyzerConversationId: String? = null,
    val requireAuthorization: Boolean? = null,
    val configOrganizationId: Int? = null,
    val responsePatterns: List<String> = emptyList(),
    val lastAccessDate: Instant? = null,
    val organizationConfig: ReviewOrganizationConfig? = null,
)
