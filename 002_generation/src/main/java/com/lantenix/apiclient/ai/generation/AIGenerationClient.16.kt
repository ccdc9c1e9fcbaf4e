package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.aiGeneration.AiGenerationAiRequestRefundPolicyAppliedTypes
import com.lantenix.client.model.aiGeneration.toGraphQl
import com.lantenix.service.graphql.CreateAiGenerationAiRequestMutation
import com.lantenix.service.graphql.CreateAiGenerationExtraCreditGrantMutation
import com.lantenix.service.graphql.UpdateAiGenerationExtraCreditGrantMutation
import com.lantenix.service.graphql.fragment.AiGenerationAiRequestFragment
import com.lantenix.service.graphql.fragment.AiGenerationExtraCreditGrantFragment
import com.lantenix.service.graphql.type.AiGenerationRequestModules
import com.lantenix.service.graphql.type.UpdateAiGenerationExtraCreditGrantInput
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

/**
 * Each method runs one GraphQL mutation through getGraphileClient and unwraps the nested payload
 * down to its fragment.
 */
class AIGenerationClient {

    /**
     * Every optional argument is forwarded as given, so a null here reaches the mutation as null.
     * A null at any step of the returned payload chain gives null instead of throwing.
     */
    public suspend fun createExtraCreditGrant(
        storeId: String,
        creditAccountId: Int,
        creditsGranted: Int,
        grantedByUserId: String? = null,
        reason: String? = null,
        externalReference: String? = null,
        notes: String? = null,
        metadata: JsonElement? = null,
    ): AiGenerationExtraCreditGrantFragment? =
        lanteNixData(
            getGraphileClient().mutation(
                CreateAiGenerationExtraCreditGrantMutation(
                    storeId = storeId,
                    creditAccountId = creditAccountId,
                    creditsGranted = creditsGranted,
                    grantedByUserId = grantedByUserId,
                    reason = reason,
                    externalReference = externalReference,
                    notes = notes,
                    metadata = metadata,
                )
            ).lanteNixExecute()
        ).createAiGenerationExtraCreditGrant?.aiGenerationExtraCreditGrant?.aiGenerationExtraCreditGrantFragment

    /**
     * The input is sent unchanged, and the result is null when the payload holds no grant.
     */
    public suspend fun updateExtraCreditGrant(
        input: UpdateAiGenerationExtraCreditGrantInput
    ): AiGenerationExtraCreditGrantFragment? =
        lanteNixData(
            getGraphileClient().mutation(
                UpdateAiGenerationExtraCreditGrantMutation(input = input)
            ).lanteNixExecute()
        ).updateAiGenerationExtraCreditGrant?.aiGenerationExtraCreditGrant?.aiGenerationExtraCreditGrantFragment

    /**
     * idempotencyKey has no default but follows defaulted parameters, so callers must pass it by
     * name unless they also pass every earlier argument positionally. requestModule must match an
     * AiGenerationRequestModules constant name exactly, case included, because enum valueOf throws
     * IllegalArgumentException before any mutation is built. refundPolicyApplied is converted with
     * toGraphQl only when it is non-null. The chargedPeriod strings and the Instant timestamps are
     * forwarded without any check here.
     */
    public suspend fun createAiRequest(
        storeId: String,
        requestTypeId: Int,
        inputPayload: JsonElement,
        organizationId: String? = null,
        requestModule: String? = null,
        userId: String? = null,
        modelConfigId: Int? = null,
        aiPromptConfigId: Int? = null,
        idempotencyKey: String,
        userPrompt: String? = null,
        promptSnapshot: JsonElement? = null,
        outputPayload: JsonElement? = null,
        errorMessage: String? = null,
        providerRequestId: String? = null,
        refundPolicyApplied: AiGenerationAiRequestRefundPolicyAppliedTypes? = null,
        inputTokens: Int? = null,
        outputTokens: Int? = null,
        totalTokens: Int? = null,
        chargedPeriodStart: String? = null,
        chargedPeriodEnd: String? = null,
        startedAt: Instant? = null,
        completedAt: Instant? = null,
        finalizedAt: Instant? = null,
    ): AiGenerationAiRequestFragment? =
        lanteNixData(
            getGraphileClient().mutation(
                CreateAiGenerationAiRequestMutation(
                    organizationId = organizationId,
                    storeId = storeId,
                    requestModule = requestModule?.let { AiGenerationRequestModules.valueOf(it) },
                    userId = userId,
                    requestTypeId = requestTypeId,
                    modelConfigId = modelConfigId,
                    aiPromptConfigId = aiPromptConfigId,
                    idempotencyKey = idempotencyKey,
                    userPrompt = userPrompt,
                    inputPayload = inputPayload,
                    promptSnapshot = promptSnapshot,
                    outputPayload = outputPayload,
                    errorMessage = errorMessage,
                    providerRequestId = providerRequestId,
                    refundPolicyApplied = refundPolicyApplied?.toGraphQl(),
                    inputTokens = inputTokens,
                    outputTokens = outputTokens,
                    totalTokens = totalTokens,
                    chargedPeriodStart = chargedPeriodStart,
                    chargedPeriodEnd = chargedPeriodEnd,
                    startedAt = startedAt,
                    completedAt = completedAt,
                    finalizedAt = finalizedAt,
                )
            ).lanteNixExecute()
        ).createAiGenerationAiRequest?.aiGenerationAiRequest?.aiGenerationAiRequestFragment
}
