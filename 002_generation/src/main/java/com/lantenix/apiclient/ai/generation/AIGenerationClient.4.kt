package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.aiGeneration.AiGenerationAiPromptKindTypes
import com.lantenix.client.model.aiGeneration.toGraphQl
import com.lantenix.service.graphql.CreateAiGenerationAiPromptConfigMutation
import com.lantenix.service.graphql.GetAiGenerationAiPromptConfigByIdQuery
import com.lantenix.service.graphql.GetAiGenerationAiPromptConfigsByRequestTypeIdQuery
import com.lantenix.service.graphql.GetAiGenerationModelConfigByIdQuery
import com.lantenix.service.graphql.UpdateAiGenerationAiPromptConfigMutation
import com.lantenix.service.graphql.UpdateAiGenerationRequestTypeMutation
import com.lantenix.service.graphql.fragment.AiGenerationAiPromptConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationModelConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestTypeFragment
import com.lantenix.service.graphql.type.UpdateAiGenerationAiPromptConfigInput
import com.lantenix.service.graphql.type.UpdateAiGenerationRequestTypeInput
import kotlinx.serialization.json.JsonElement

/**
 * Holds no state of its own. Every call gets its client from getGraphileClient() and runs through
 * lanteNixExecute.
 */
class AIGenerationClient {

    suspend fun updateRequestType(input: UpdateAiGenerationRequestTypeInput): AiGenerationRequestTypeFragment? {
        val response = lanteNixExecute(
            getGraphileClient().mutation(
                UpdateAiGenerationRequestTypeMutation(input),
            ),
        )
        // Returns null when the mutation payload or the request type inside it is absent.
        return lanteNixData(response).updateAiGenerationRequestType?.aiGenerationRequestType?.aiGenerationRequestTypeFragment
    }

    suspend fun getAiPromptConfigById(id: Int): AiGenerationAiPromptConfigFragment? {
        val response = lanteNixExecute(getGraphileClient().query(GetAiGenerationAiPromptConfigByIdQuery(id)))
        return lanteNixData(response).aiGenerationAiPromptConfig?.aiGenerationAiPromptConfigFragment
    }

    // Returns an empty list when the server sends no configs.
    suspend fun getAiPromptConfigsByRequestTypeId(requestTypeId: Int): List<AiGenerationAiPromptConfigFragment> {
        val response = lanteNixExecute(
            getGraphileClient().query(
                GetAiGenerationAiPromptConfigsByRequestTypeIdQuery(requestTypeId),
            ),
        )
        // The configs keep the order of the server's nodes, and each node is reduced to its
        // fragment.
        return lanteNixData(response).aiGenerationAiPromptConfigs?.nodes.orEmpty().map { it.aiGenerationAiPromptConfigFragment }
    }

    suspend fun createAiPromptConfig(
        requestTypeId: Int,
        name: String,
        promptKind: AiGenerationAiPromptKindTypes,
        promptText: String,
        variablesSchema: JsonElement? = null,
        outputSchema: JsonElement? = null,
    ): AiGenerationAiPromptConfigFragment? {
        // promptKind goes through toGraphQl() because the mutation takes the GraphQL enum, not the
        // client model. The two schemas are passed through unchanged, and both default to null.
        val response = lanteNixExecute(
            getGraphileClient().mutation(
                CreateAiGenerationAiPromptConfigMutation(
                    requestTypeId,
                    name,
                    promptKind.toGraphQl(),
                    promptText,
                    variablesSchema,
                    outputSchema,
                ),
            ),
        )
        // Returns null if the payload or its created config is absent, so a null result does not
        // show whether anything was written.
        return lanteNixData(response).createAiGenerationAiPromptConfig?.aiGenerationAiPromptConfig?.aiGenerationAiPromptConfigFragment
    }

    suspend fun updateAiPromptConfig(input: UpdateAiGenerationAiPromptConfigInput): AiGenerationAiPromptConfigFragment? {
        val response = lanteNixExecute(
            getGraphileClient().mutation(
                UpdateAiGenerationAiPromptConfigMutation(input),
            ),
        )
        // Returns null when the payload or its updated config is absent.
        return lanteNixData(response).updateAiGenerationAiPromptConfig?.aiGenerationAiPromptConfig?.aiGenerationAiPromptConfigFragment
    }

    suspend fun getModelConfigById(id: Int): AiGenerationModelConfigFragment? {
        val response = lanteNixExecute(getGraphileClient().query(GetAiGenerationModelConfigByIdQuery(id)))
        return lanteNixData(response).aiGenerationModelConfig?.aiGenerationModelConfigFragment
    }
}
