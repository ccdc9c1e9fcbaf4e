package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.StripeSubscriptionOperationStatusTypes
import com.lantenix.client.model.stripe.StripeSubscriptionOperationTypes
import com.lantenix.client.model.stripe.SubscriptionOperation
import com.lantenix.service.graphql.UpdateStripeSubscriptionsOperationMutation
import com.lantenix.service.graphql.type.StripeSubscriptionsOperationPatch
import com.lantenix.service.graphql.type.UpdateStripeSubscriptionsOperationInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

/**
 * Holds no state; each call fetches the GraphQL client afresh.
 */
class StripeClient {

    /**
     * Updates a Stripe subscription operation using the GraphQL mutation.
     * Only non-null arguments are set in the patch.
     */
    suspend fun updateSubscriptionOperationById(
        id: String,
        invoiceId: String? = null,
        status: StripeSubscriptionOperationStatusTypes? = null,
        metadata: JsonElement? = null,
        currentRecurringAmount: Long? = null,
        nextRecurringAmount: Long? = null,
        scheduledEffectiveAt: Instant? = null,
        canceledAt: Instant? = null,
    ): SubscriptionOperation {
        val graphileClient = getGraphileClient()

        // 1. Wrap the arguments as optional patch values
        val patchInvoiceId = Optional.presentIfNotNull(invoiceId)
        // The status is converted by enum name, so every constant of the client enum must also
        // exist in the GraphQL enum; a name missing there makes valueOf throw
        // IllegalArgumentException before any request is sent.
        val patchStatus = status?.let { Optional.presentIfNotNull(com.lantenix.service.graphql.type.StripeSubscriptionOperationStatusTypes.valueOf(it.name)) } ?: Optional.absent()
        val patchMetadata = Optional.presentIfNotNull(metadata)
        // Null arguments become Optional.absent(), so the field is left out of the patch and keeps
        // its stored value; this method therefore cannot clear a field to null.
        val patchCurrentRecurringAmount = Optional.presentIfNotNull(currentRecurringAmount)
        val patchNextRecurringAmount = Optional.presentIfNotNull(nextRecurringAmount)
        val patchScheduledEffectiveAt = Optional.presentIfNotNull(scheduledEffectiveAt)
        val patchCanceledAt = Optional.presentIfNotNull(canceledAt)

        // 2. Build the patch from the optional values
        val patchMetadata_Patch = StripeSubscriptionsOperationPatch(
            invoiceId = patchInvoiceId,
            status = patchStatus,
            metadata = patchMetadata,
            currentRecurringAmount = patchCurrentRecurringAmount,
            nextRecurringAmount = patchNextRecurringAmount,
            scheduledEffectiveAt = patchScheduledEffectiveAt,
            canceledAt = patchCanceledAt,
        )

        // 3. Build the UpdateStripeSubscriptionsOperationInput
        val updateInput = UpdateStripeSubscriptionsOperationInput(
            patch = patchMetadata_Patch,
            id = id,
        )

        val mutation = UpdateStripeSubscriptionsOperationMutation(updateInput)
        // Suspends until the mutation completes.
        val response = graphileClient.mutation(mutation).lanteNixExecute()

        val updateResult = response.lanteNixData().updateStripeSubscriptionsOperation
        // A null payload or fragment is reported as a failure through IllegalStateException, even
        // though lanteNixExecute returned normally.
        val operationFragment = updateResult?.stripeSubscriptionsOperation?.stripeSubscriptionsOperationFragment
            ?: error("Failed to update Stripe subscription operation")

        return SubscriptionOperation(
            id = operationFragment.id,
            subscriptionId = operationFragment.subscriptionId,
            invoiceId = operationFragment.invoiceId,
            accountId = operationFragment.accountId,
            userId = operationFragment.userId,
            referenceId = operationFragment.referenceId,
            operationType = StripeSubscriptionOperationTypes.valueOf(operationFragment.operationType.name),
            status = StripeSubscriptionOperationStatusTypes.valueOf(operationFragment.status.name),
            metadata = operationFragment.metadata,
            currentRecurringAmount = bigIntToLong(operationFragment.currentRecurringAmount),
            nextRecurringAmount = bigIntToLong(operationFragment.nextRecurringAmount),
            scheduledEffectiveAt = operationFragment.scheduledEffectiveAt?.let { Instant.parse(it.toString()) },
            canceledAt = operationFragment.canceledAt?.let { Instant.parse(it.toString()) },
            createTime = operationFragment.createTime?.let { Instant.parse(it.toString()) },
            updateTime = operationFragment.updateTime?.let { Instant.parse(it.toString()) },
        )
    }

}
