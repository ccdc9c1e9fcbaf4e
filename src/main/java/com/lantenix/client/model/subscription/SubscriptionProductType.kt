package com.lantenix.client.model.subscription

/** The product a plan sells. */
enum class SubscriptionProductType { BASIC, PREMIUM }
