package com.lantenix.client.model.subscription

/** Who bills a subscription or offers a plan. */
enum class SubscriptionProviderType { STRIPE, WEPAY }
