package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** A store's review request with the state of its SMS and e-mail. */
data class StoreReviewRequestInfo(
    val storeId: Int,
    val sentSms: Boolean,
    val sentEmail: Boolean,
    val originLocation: ReviewRecipientOriginLocationTypes,
    val sentDate: Instant,
    val smsStatus: ReviewSmsStatus?,
    val emailStatus: ReviewEmailStatus?,
    val emailProcessedTime: Instant?,
    val emailErrorTime: Instant?,
    val emailDeliveredTime: Instant?,
    val emailClickedTime: Instant?,
    val emailOpenedTime: Instant?,
)
