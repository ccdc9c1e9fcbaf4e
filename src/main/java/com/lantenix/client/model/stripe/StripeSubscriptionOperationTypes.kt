package com.lantenix.client.model.stripe

/** What a subscription operation does. */
enum class StripeSubscriptionOperationTypes {
    PLAN_CHANGE, CANCELLATION
}
