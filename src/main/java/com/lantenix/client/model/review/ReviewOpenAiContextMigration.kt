package com.lantenix.client.model.review

/** The move of an OpenAI thread to a conversation. */
data class ReviewOpenAiContextMigration(
    val legacyThreadId: String,
    val conversationId: String?,
    val contextType: String?,
    val storeId: Int?,
    val organizationId: Int?,
    val sourceMessageCount: Int?,
    val sourceDigest: String?,
    val status: String?,
    val lastError: String? = null,
)
