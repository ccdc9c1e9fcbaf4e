package com.lantenix.client.model.subscription

/** A plan's billing period (also its trial's). */
enum class SubscriptionPlanType { MONTHLY, YEARLY }
