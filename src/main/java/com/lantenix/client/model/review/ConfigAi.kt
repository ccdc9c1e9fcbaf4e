package com.lantenix.client.model.review

/** The AI assistant config of the review tools. */
data class ConfigAi(
    val maxTokens: Int,
    val assistantId: String,
    val trainingText: String,
    val providerType: ReviewAiProviderTypes,
)
