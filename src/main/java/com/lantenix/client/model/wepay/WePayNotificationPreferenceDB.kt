package com.lantenix.client.model.wepay

/** A WePay webhook subscription: the topic and the URI it calls back. */
data class WePayNotificationPreferenceDB(
    val id: String,
    val topic: WePayNotificationPreferenceTopicType,
    val callbackUri: String,
)
