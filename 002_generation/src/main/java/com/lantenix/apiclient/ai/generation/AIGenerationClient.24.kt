package com.lantenix.apiclient.ai.generation

import com.lantenix.service.graphql.fragment.AiGenerationAiPromptConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationCreditOperationFragment
import com.lantenix.service.graphql.fragment.AiGenerationModelConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestContextConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestTypeFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestTypeModelConfigFragment
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonElement

/**
 * Depends only on the injected GraphQLServiceClient; the nested result types carry GraphQL
 * fragments directly rather than copying them into separate models. In
 * AiGenerationRequestResolution the list fields default to empty, so a partial resolution can
 * leave them out, but promptConfigs has no default and must always be passed. Its nullable fields
 * let a resolution be returned even when some parts are absent.
 */
class AIGenerationClient(
    private val graphQLServiceClient: GraphQLServiceClient,
) {

    // Summary of the credits charged for an AI generation.
    data class AiGenerationChargeSummary(
        val requestCostCredits: Int,
        val monthlyCreditsCharged: Int,
        val extraCreditsCharged: Int,
        val chargedPeriodStart: LocalDate,
        val chargedPeriodEnd: LocalDate,
        val monthlyChargeOperation: AiGenerationCreditOperationFragment?,
        val extraChargeOperation: AiGenerationCreditOperationFragment?,
    )

    // The configuration resolved for an AI generation request.
    data class AiGenerationRequestResolution(
        val requestTypeError: String?,
        val requestType: AiGenerationRequestTypeFragment?,
        val requestTypeModelConfigs: List<AiGenerationRequestTypeModelConfigFragment> = emptyList(),
        val requestTypeModelConfig: AiGenerationRequestTypeModelConfigFragment?,
        val requestContextConfigs: List<AiGenerationRequestContextConfigFragment> = emptyList(),
        val matchedRequestContextConfigs: List<AiGenerationRequestContextConfigFragment> = emptyList(),
        val requestContextConfig: AiGenerationRequestContextConfigFragment?,
        val effectiveInputJson: JsonElement?,
        val effectiveParametersJson: JsonElement?,
        val modelConfig: AiGenerationModelConfigFragment?,
        val rawPromptConfigs: List<AiGenerationAiPromptConfigFragment> = emptyList(),
        val promptConfigs: List<AiGenerationAiPromptConfigFragment>,
        val promptConfigId: Int?,
        val effectiveUserPrompt: String?,
    )

}
