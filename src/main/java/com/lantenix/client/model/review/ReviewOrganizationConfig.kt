package com.lantenix.client.model.review

/** The review setup of an organization. */
data class ReviewOrganizationConfig(
    val organizationId: Int?,
    val allowInternals: Boolean?,
    val allowStoreNotificationEdit: Boolean? = null,
    val allowSocialMedia: Boolean?,
    val authType: ReviewAuthTypes,
    val defaultResponsePatterns: List<String> = emptyList(),
    val defaultSocialMediaAccount: String? = null,
    val customBehaviourType: ReviewBusinessTypes,
    val threadStoresSummarySentimentId: String? = null,
    val conversationStoresSummarySentimentId: String? = null,
)
