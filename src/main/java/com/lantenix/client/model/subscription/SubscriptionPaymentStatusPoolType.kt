package com.lantenix.client.model.subscription

/** The state of a subscription payment attempt. */
enum class SubscriptionPaymentStatusPoolType { PENDING, PROCESSED, FAILED }
