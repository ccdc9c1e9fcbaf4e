package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.aiGeneration.AiGenerationAiRequestRefundPolicyAppliedTypes
import com.lantenix.client.model.aiGeneration.AiGenerationCreditOperationBucketTypes
import com.lantenix.client.model.aiGeneration.AiGenerationCreditOperationDirectionTypes
import com.lantenix.client.model.aiGeneration.AiGenerationCreditOperationTypes
import com.lantenix.client.model.aiGeneration.toGraphQl
import com.lantenix.service.graphql.CreateAiGenerationCreditOperationMutation
import com.lantenix.service.graphql.GetAiGenerationAiRequestByIdQuery
import com.lantenix.service.graphql.UpdateAiGenerationAiRequestMutation
import com.lantenix.service.graphql.fragment.AiGenerationAiRequestFragment
import com.lantenix.service.graphql.fragment.AiGenerationCreditOperationFragment
import com.lantenix.service.graphql.type.AiGenerationAiRequestPatch
import com.lantenix.service.graphql.type.AiGenerationAiRequestStatus
import com.lantenix.service.graphql.type.UpdateAiGenerationAiRequestInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonElement

// Suspend helpers that fetch, update, and record AI generation requests and credit operations
// through the GraphQL client.
class AIGenerationClient {
    /**
     * Returns null when no request with this id comes back.
     */
    suspend fun getAiRequestById(id: Int): AiGenerationAiRequestFragment? {
        val response = getGraphileClient()
            .query(GetAiGenerationAiRequestByIdQuery(id))
            .lanteNixExecute()
        return response.lanteNixData().aiGenerationAiRequest?.aiGenerationAiRequestFragment
    }

    /**
     * Returns the updated request, or null when the payload carries no row. The mark* helpers
     * below discard this result.
     */
    suspend fun updateAiRequest(
        input: UpdateAiGenerationAiRequestInput,
    ): AiGenerationAiRequestFragment? {
        val response = getGraphileClient()
            .mutation(UpdateAiGenerationAiRequestMutation(input))
            .lanteNixExecute()
        return response.lanteNixData().updateAiGenerationAiRequest?.aiGenerationAiRequest?.aiGenerationAiRequestFragment
    }

    /**
     * Sets only status and startedAt. Every other column is left as it is.
     */
    suspend fun markAiRequestProcessing(aiRequestId: Int) {
        updateAiRequest(
            UpdateAiGenerationAiRequestInput(
                rowId = aiRequestId,
                patch = AiGenerationAiRequestPatch(
                    status = Optional.present(AiGenerationAiRequestStatus.PROCESSING),
                    startedAt = Optional.present(Clock.System.now()),
                ),
            )
        )
    }

    /**
     * Each null token or provider argument becomes Optional.absent(), which leaves that field out
     * of the patch, so passing null keeps the stored value rather than clearing it. errorMessage
     * is also left out here, so a message written by an earlier failure is not overwritten.
     */
    suspend fun markAiRequestCompleted(
        aiRequestId: Int,
        outputPayload: JsonElement,
        providerRequestId: String? = null,
        inputTokens: Int? = null,
        outputTokens: Int? = null,
        totalTokens: Int? = null,
    ) {
        // finishedAt and completedAt come from two separate Clock.System.now() calls, so they can
        // differ slightly, with completedAt never earlier.
        updateAiRequest(
            UpdateAiGenerationAiRequestInput(
                rowId = aiRequestId,
                patch = AiGenerationAiRequestPatch(
                    status = Optional.present(AiGenerationAiRequestStatus.COMPLETED),
                    outputPayload = Optional.present(outputPayload),
                    errorMessage = Optional.absent(),
                    providerRequestId = providerRequestId?.let { Optional.present(it) } ?: Optional.absent(),
                    inputTokens = inputTokens?.let { Optional.present(it) } ?: Optional.absent(),
                    outputTokens = outputTokens?.let { Optional.present(it) } ?: Optional.absent(),
                    totalTokens = totalTokens?.let { Optional.present(it) } ?: Optional.absent(),
                    finishedAt = Optional.present(Clock.System.now()),
                    completedAt = Optional.present(Clock.System.now()),
                ),
            )
        )
    }

    /**
     * Status, errorMessage and both timestamps are always written. The payload and token counts
     * are written only when non-null, otherwise their stored values stay.
     */
    suspend fun markAiRequestFailed(
        aiRequestId: Int,
        errorMessage: String,
        outputPayload: JsonElement? = null,
        inputTokens: Int? = null,
        outputTokens: Int? = null,
        totalTokens: Int? = null,
    ) {
        updateAiRequest(
            UpdateAiGenerationAiRequestInput(
                rowId = aiRequestId,
                patch = AiGenerationAiRequestPatch(
                    status = Optional.present(AiGenerationAiRequestStatus.FAILED),
                    errorMessage = Optional.present(errorMessage),
                    outputPayload = outputPayload?.let { Optional.present(it) } ?: Optional.absent(),
                    inputTokens = inputTokens?.let { Optional.present(it) } ?: Optional.absent(),
                    outputTokens = outputTokens?.let { Optional.present(it) } ?: Optional.absent(),
                    totalTokens = totalTokens?.let { Optional.present(it) } ?: Optional.absent(),
                    finishedAt = Optional.present(Clock.System.now()),
                    completedAt = Optional.present(Clock.System.now()),
                ),
            )
        )
    }

    /**
     * operationKey, direction, bucket and credits are required. Every other argument defaults to
     * null and goes to the mutation as given, apart from refundBehavior, which is converted only
     * when present.
     */
    suspend fun createCreditOperation(
        creditAccountId: Int,
        storeId: String,
        operationKey: String,
        operationType: AiGenerationCreditOperationTypes,
        direction: AiGenerationCreditOperationDirectionTypes,
        creditBucket: AiGenerationCreditOperationBucketTypes,
        credits: Int,
        aiRequestId: Int? = null,
        requestTypeId: Int? = null,
        creditPeriodStart: String? = null,
        creditPeriodEnd: String? = null,
        relatedOperationId: Int? = null,
        affectsBalance: Boolean? = null,
        refundBehavior: AiGenerationAiRequestRefundPolicyAppliedTypes? = null,
        referenceType: String? = null,
        referenceId: String? = null,
        description: String? = null,
        metadata: JsonElement? = null,
    ): AiGenerationCreditOperationFragment? {
        val response = getGraphileClient()
            .mutation(
                CreateAiGenerationCreditOperationMutation(
                    creditAccountId = creditAccountId,
                    storeId = storeId,
                    aiRequestId = aiRequestId,
                    requestTypeId = requestTypeId,
                    operationKey = operationKey,
                    operationType = operationType.toGraphQl(),
                    direction = direction.toGraphQl(),
                    creditBucket = creditBucket.toGraphQl(),
                    credits = credits,
                    creditPeriodStart = creditPeriodStart,
                    creditPeriodEnd = creditPeriodEnd,
                    relatedOperationId = relatedOperationId,
                    affectsBalance = affectsBalance,
                    refundBehavior = refundBehavior?.toGraphQl(),
                    referenceType = referenceType,
                    referenceId = referenceId,
                    description = description,
                    metadata = metadata,
                )
            )
            .lanteNixExecute()
        // Returns null when the mutation payload or its created operation is missing.
        return response.lanteNixData().createAiGenerationCreditOperation?.aiGenerationCreditOperation?.aiGenerationCreditOperationFragment
    }
}
