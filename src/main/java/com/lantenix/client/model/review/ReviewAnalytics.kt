package com.lantenix.client.model.review

/** The sentiment analysis of one review. */
data class ReviewAnalytics(
    val reviewId: String,
    val sentimentType: ReviewSentimentTypes,
    val summary: String?,
    val score: Double?,
    val highlights: List<String> = emptyList(),
    val expressions: List<String> = emptyList(),
    val criticisms: List<String> = emptyList(),
    val suggestions: List<String> = emptyList(),
    val emotions: List<String> = emptyList(),
)
