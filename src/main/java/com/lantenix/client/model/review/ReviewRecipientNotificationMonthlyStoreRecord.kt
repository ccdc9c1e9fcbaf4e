package com.lantenix.client.model.review

import kotlinx.datetime.Instant

/** A store's review-request e-mail and SMS counts of one month. */
data class ReviewRecipientNotificationMonthlyStoreRecord(
    val storeId: Int,
    val month: Int,
    val year: Int,
    val emailsProcessed: Int,
    val emailsReceived: Int?,
    val emailsOpened: Int,
    val emailsClicked: Int,
    val emailsBounced: Int,
    val smsSent: Int,
    val smsError: Int,
    val recipientClientsProcessed: Int,
    val extraAllowedRecipientClients: Int,
    val createTime: Instant? = null,
    val updateTime: Instant? = null,
)
