package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** A customer asked for a review, with the last e-mail and SMS sent to them. */
data class ReviewRecipientClient(
    val id: String? = null,
    val storeId: Int,
    val reviewId: String? = null,
    val email: String? = null,
    val countryCode: String? = null,
    val phone: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val additionalInfo: String? = null,
    val externalId: String? = null,
    val wasAnswered: Boolean = false,
    val originLocation: ReviewRecipientOriginLocationTypes,
    val isCheckinOrigin: Boolean = false,
    val sendStatus: ReviewSentRecipientClientStatus,
    val ticketUuid: String? = null,
    val ticketData: CprReviewTicketInfo? = null,
    val scheduledTime: Instant? = null,
    val emails: ReviewRecipientEmail? = null,
    val sms: ReviewRecipientSms? = null,
    val createTime: Instant? = null,
    val updateTime: Instant? = null,
)
