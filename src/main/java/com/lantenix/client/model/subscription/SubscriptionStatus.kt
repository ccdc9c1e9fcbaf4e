package com.lantenix.client.model.subscription

/** The state of a subscription. */
enum class SubscriptionStatus { PENDING, ACTIVE, CANCELED }
