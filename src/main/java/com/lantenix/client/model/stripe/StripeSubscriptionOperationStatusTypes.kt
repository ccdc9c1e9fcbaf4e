package com.lantenix.client.model.stripe

/** The state of a scheduled subscription operation. */
enum class StripeSubscriptionOperationStatusTypes {
    SCHEDULED, COMPLETED, CANCELED
}
