package com.lantenix.client.model.review

/** What was done on the ticket a review request came from. */
data class CprReviewTicketInfo(
    val services: List<String>,
    val deviceFix: List<String>,
)
