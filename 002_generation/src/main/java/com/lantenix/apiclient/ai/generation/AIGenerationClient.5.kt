package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.aiGeneration.AiGenerationModelTypes
import com.lantenix.client.model.aiGeneration.AiGenerationProviderTypes
import com.lantenix.client.model.aiGeneration.toGraphQl
import com.lantenix.service.graphql.CreateAiGenerationModelConfigMutation
import com.lantenix.service.graphql.GetAiGenerationModelConfigsByCodeQuery
import com.lantenix.service.graphql.GetAiGenerationModelConfigsByProviderQuery
import com.lantenix.service.graphql.GetAiGenerationRequestTypeModelConfigByIdQuery
import com.lantenix.service.graphql.GetAiGenerationRequestTypeModelConfigsByRequestTypeIdQuery
import com.lantenix.service.graphql.UpdateAiGenerationModelConfigMutation
import com.lantenix.service.graphql.fragment.AiGenerationModelConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestTypeModelConfigFragment
import com.lantenix.service.graphql.type.UpdateAiGenerationModelConfigInput
import kotlinx.serialization.json.JsonElement

/**
 * Suspending calls that read, create and update AI generation model configs
 * and request-type model configs over the GraphQL client.
 */
@Suppress("unused")
class AIGenerationClient {

    suspend fun getModelConfigsByCode(code: String): List<AiGenerationModelConfigFragment> {
        val result = getGraphileClient()
            .query(GetAiGenerationModelConfigsByCodeQuery(code))
            .lanteNixExecute()
            .lanteNixData()
        // A null connection and a null node list both become an empty list, so callers cannot tell
        // "no configs for this code" apart from an absent field.
        return result.aiGenerationModelConfigs?.nodes?.map { it.aiGenerationModelConfigFragment } ?: emptyList()
    }

    suspend fun getModelConfigsByProvider(provider: AiGenerationProviderTypes): List<AiGenerationModelConfigFragment> {
        val result = getGraphileClient()
            .query(GetAiGenerationModelConfigsByProviderQuery(provider.toGraphQl()))
            .lanteNixExecute()
            .lanteNixData()
        // Uses the same null-to-empty-list fallback as the lookup by code.
        return result.aiGenerationModelConfigs?.nodes?.map { it.aiGenerationModelConfigFragment } ?: emptyList()
    }

    /**
     * Provider and model type are converted with toGraphQl before sending; config, costs and unit
     * type default to null and are forwarded exactly as given.
     */
    suspend fun createModelConfig(
        code: String,
        provider: AiGenerationProviderTypes,
        modelName: String,
        modelType: AiGenerationModelTypes,
        config: JsonElement? = null,
        inputCostPerUnit: Double? = null,
        outputCostPerUnit: Double? = null,
        unitType: String? = null,
    ): AiGenerationModelConfigFragment? {
        val result = getGraphileClient()
            .mutation(
                CreateAiGenerationModelConfigMutation(
                    code = code,
                    provider = provider.toGraphQl(),
                    modelName = modelName,
                    modelType = modelType.toGraphQl(),
                    config = config,
                    inputCostPerUnit = inputCostPerUnit,
                    outputCostPerUnit = outputCostPerUnit,
                    unitType = unitType,
                )
            )
            .lanteNixExecute()
            .lanteNixData()

        // Null when either the mutation payload or its record is absent, so callers must handle
        // null here.
        return result.createAiGenerationModelConfig?.aiGenerationModelConfig?.aiGenerationModelConfigFragment
    }

    suspend fun updateModelConfig(input: UpdateAiGenerationModelConfigInput): AiGenerationModelConfigFragment? {
        val result = getGraphileClient()
            .mutation(UpdateAiGenerationModelConfigMutation(input))
            .lanteNixExecute()
            .lanteNixData()

        // Null when the payload or the updated record is absent, the same as on create.
        return result.updateAiGenerationModelConfig?.aiGenerationModelConfig?.aiGenerationModelConfigFragment
    }

    suspend fun getRequestTypeModelConfigById(id: Int): AiGenerationRequestTypeModelConfigFragment? {
        val result = getGraphileClient()
            .query(GetAiGenerationRequestTypeModelConfigByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData()

        // Null when no record comes back for this id.
        return result.aiGenerationRequestTypeModelConfig?.aiGenerationRequestTypeModelConfigFragment
    }

    suspend fun getRequestTypeModelConfigsByRequestTypeId(requestTypeId: Int): List<AiGenerationRequestTypeModelConfigFragment> {
        val result = getGraphileClient()
            .query(GetAiGenerationRequestTypeModelConfigsByRequestTypeIdQuery(requestTypeId))
            .lanteNixExecute()
            .lanteNixData()

        // Uses the same empty-list fallback as the model config lookups, so an empty result does
        // not prove the request type has no configs.
        return result.aiGenerationRequestTypeModelConfigs?.nodes?.map { it.aiGenerationRequestTypeModelConfigFragment } ?: emptyList()
    }

}
