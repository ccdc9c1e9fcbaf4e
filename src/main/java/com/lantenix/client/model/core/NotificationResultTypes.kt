package com.lantenix.client.model.core

/** The outcome of sending a notification. */
enum class NotificationResultTypes { SENT, FAILED }

fun NotificationResultTypes.toGraphQl(): com.lantenix.service.graphql.type.NotificationResultTypes = com.lantenix.service.graphql.type.NotificationResultTypes.valueOf(name)
