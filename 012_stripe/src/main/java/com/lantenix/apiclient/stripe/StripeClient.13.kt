package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.toGraphQl
import com.lantenix.client.model.stripe.CallbackDelivery
import com.lantenix.client.model.stripe.StripeCallbackDeliveryStatusTypes
import com.lantenix.service.graphql.CreateStripeCallbackDeliveryMutation
import com.lantenix.service.graphql.UpdateStripeCallbackDeliveryMutation
import com.lantenix.service.graphql.type.CreateStripeCallbackDeliveryInput
import com.lantenix.service.graphql.type.StripeCallbackDeliveryInput
import com.lantenix.service.graphql.type.StripeCallbackDeliveryPatch
import com.lantenix.service.graphql.type.UpdateStripeCallbackDeliveryInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

class StripeClient {

    /**
     * Creates a callback delivery record under the caller-chosen id and returns the stored record
     * as the server echoes it back.
     */
    suspend fun createCallbackDelivery(
        id: String,
        platformOrigin: PaymentPlatformOriginTypes,
        subscriptionId: String? = null,
        invoiceId: String? = null,
        accountId: String,
        workspaceId: String? = null,
        organizationId: String? = null,
        userId: String? = null,
        event: String,
        operationType: String? = null,
        deliveryStatus: StripeCallbackDeliveryStatusTypes,
        payloadSnapshot: JsonElement,
        callbackUrl: String,
        callbackRegion: String? = null,
        attemptCount: Int,
        lastAttemptAt: Instant? = null,
        lastResponseStatusCode: Int? = null,
        lastResponseBody: String? = null,
        lastErrorMessage: String? = null
    ): CallbackDelivery {
        // Nullable arguments become presentIfNotNull, so a null is left out of the input rather
        // than sent as an explicit null. payloadSnapshot and attemptCount are always sent as
        // present. The delivery status is mapped to the GraphQL enum by its name, so both enums
        // must keep the same constant names or valueOf throws IllegalArgumentException.
        val response = getGraphileClient()
            .mutation(
                CreateStripeCallbackDeliveryMutation(
                    input = CreateStripeCallbackDeliveryInput(
                        stripeCallbackDelivery = StripeCallbackDeliveryInput(
                            id = id,
                            platformOrigin = platformOrigin.toGraphQl(),
                            subscriptionId = Optional.presentIfNotNull(subscriptionId),
                            invoiceId = Optional.presentIfNotNull(invoiceId),
                            accountId = accountId,
                            workspaceId = Optional.presentIfNotNull(workspaceId),
                            organizationId = Optional.presentIfNotNull(organizationId),
                            userId = Optional.presentIfNotNull(userId),
                            event = event,
                            operationType = Optional.presentIfNotNull(operationType),
                            deliveryStatus = com.lantenix.service.graphql.type.StripeCallbackDeliveryStatusTypes.valueOf(deliveryStatus.name),
                            payloadSnapshot = Optional.present(payloadSnapshot),
                            callbackUrl = callbackUrl,
                            attemptCount = Optional.present(attemptCount),
                            lastAttemptAt = Optional.presentIfNotNull(lastAttemptAt),
                            lastResponseStatusCode = Optional.presentIfNotNull(lastResponseStatusCode),
                            lastResponseBody = Optional.presentIfNotNull(lastResponseBody),
                            lastErrorMessage = Optional.presentIfNotNull(lastErrorMessage),
                            callbackRegion = Optional.presentIfNotNull(callbackRegion)
                        )
                    )
                )
            )
            .lanteNixExecute()

        // A missing mutation result or a missing fragment throws IllegalStateException instead of
        // returning null, so callers always get a record or an exception.
        val created = response.lanteNixData().createStripeCallbackDelivery?.stripeCallbackDelivery?.stripeCallbackDeliveryFragment
            ?: error("Failed to create Stripe callback delivery")
        return created.toClientModel()
    }

    /**
     * Each Optional parameter sets one field of the patch: absent leaves the stored value as it
     * is, present(null) sets it to null, and present(x) writes x. Only the delivery status is
     * converted; every other Optional is forwarded unchanged. subscriptionId, accountId, event and
     * operationType can never be changed through this method.
     */
    suspend fun updateCallbackDeliveryById(
        id: String,
        invoiceId: Optional<String?> = Optional.absent(),
        workspaceId: Optional<String?> = Optional.absent(),
        organizationId: Optional<String?> = Optional.absent(),
        userId: Optional<String?> = Optional.absent(),
        deliveryStatus: Optional<StripeCallbackDeliveryStatusTypes?> = Optional.absent(),
        payloadSnapshot: Optional<JsonElement?> = Optional.absent(),
        callbackUrl: Optional<String?> = Optional.absent(),
        callbackRegion: Optional<String?> = Optional.absent(),
        attemptCount: Optional<Int?> = Optional.absent(),
        lastAttemptAt: Optional<Instant?> = Optional.absent(),
        lastResponseStatusCode: Optional<Int?> = Optional.absent(),
        lastResponseBody: Optional<String?> = Optional.absent(),
        lastErrorMessage: Optional<String?> = Optional.absent()
    ): CallbackDelivery {
        // The record is picked by id alone; the patch carries only the fields to change.
        val response = getGraphileClient()
            .mutation(
                UpdateStripeCallbackDeliveryMutation(
                    input = UpdateStripeCallbackDeliveryInput(
                        stripeCallbackDeliveryPatch = StripeCallbackDeliveryPatch(
                            invoiceId = invoiceId,
                            workspaceId = workspaceId,
                            organizationId = organizationId,
                            userId = userId,
                            // A present null stays a present null so the status can be cleared
                            deliveryStatus = when (deliveryStatus) {
                                is Optional.Present -> Optional.present(
                                    deliveryStatus.value?.let { com.lantenix.service.graphql.type.StripeCallbackDeliveryStatusTypes.valueOf(it.name) }
                                )
                                // Absent stays absent, so the field is left out of the patch and
                                // the stored status is kept, unlike a present null, which clears
                                // it.
                                Optional.Absent -> Optional.absent()
                            },
                            payloadSnapshot = payloadSnapshot,
                            callbackUrl = callbackUrl,
                            attemptCount = attemptCount,
                            lastAttemptAt = lastAttemptAt,
                            lastResponseStatusCode = lastResponseStatusCode,
                            lastResponseBody = lastResponseBody,
                            lastErrorMessage = lastErrorMessage,
                            callbackRegion = callbackRegion
                        ),
                        id = id
                    )
                )
            )
            .lanteNixExecute()

        // A missing mutation result or a missing fragment throws IllegalStateException, so callers
        // never get null back from an update.
        val updated = response.lanteNixData().updateStripeCallbackDelivery?.stripeCallbackDelivery?.stripeCallbackDeliveryFragment
            ?: error("Failed to update Stripe callback delivery")
        return updated.toClientModel()
    }

}
