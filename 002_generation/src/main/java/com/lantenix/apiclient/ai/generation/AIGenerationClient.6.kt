package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.CreateAiGenerationCreditCostDefaultMutation
import com.lantenix.service.graphql.CreateAiGenerationRequestTypeModelConfigMutation
import com.lantenix.service.graphql.GetAiGenerationCreditCostDefaultByIdQuery
import com.lantenix.service.graphql.GetAiGenerationCreditCostDefaultsByRequestTypeIdQuery
import com.lantenix.service.graphql.GetAiGenerationRequestTypeModelConfigsByModelConfigIdQuery
import com.lantenix.service.graphql.UpdateAiGenerationRequestTypeModelConfigMutation
import com.lantenix.service.graphql.fragment.AiGenerationCreditCostDefaultFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestTypeModelConfigFragment
import com.lantenix.service.graphql.type.UpdateAiGenerationRequestTypeModelConfigInput
import kotlinx.datetime.Instant

/**
 * Holds no state; every call asks getGraphileClient() for a client and unwraps only the fragment.
 */
class AIGenerationClient {

    // ==================== Request Type Model Config Operations ====================

    suspend fun getRequestTypeModelConfigsByModelConfigId(
        modelConfigId: Int
    ): List<AiGenerationRequestTypeModelConfigFragment> {
        val client = getGraphileClient()
        val query = GetAiGenerationRequestTypeModelConfigsByModelConfigIdQuery(modelConfigId)
        val response = client.query(query).lanteNixExecute()
        // A missing connection and an empty result both come back as an empty list, so callers
        // cannot tell them apart.
        return response.lanteNixData().aiGenerationRequestTypeModelConfigs?.nodes
            ?.map { it.aiGenerationRequestTypeModelConfigFragment }
            ?: emptyList()
    }

    suspend fun createRequestTypeModelConfig(
        requestTypeId: Int,
        modelConfigId: Int
    ): AiGenerationRequestTypeModelConfigFragment? {
        val client = getGraphileClient()
        val mutation = CreateAiGenerationRequestTypeModelConfigMutation(requestTypeId, modelConfigId)
        val response = client.mutation(mutation).lanteNixExecute()
        // Null when either the payload or the created record is absent in the response.
        return response.lanteNixData().createAiGenerationRequestTypeModelConfig?.aiGenerationRequestTypeModelConfig
            ?.aiGenerationRequestTypeModelConfigFragment
    }

    suspend fun updateRequestTypeModelConfig(
        input: UpdateAiGenerationRequestTypeModelConfigInput
    ): AiGenerationRequestTypeModelConfigFragment? {
        val client = getGraphileClient()
        val mutation = UpdateAiGenerationRequestTypeModelConfigMutation(input)
        val response = client.mutation(mutation).lanteNixExecute()
        // Null when the mutation payload or its record is absent; the input is sent unchanged.
        return response.lanteNixData().updateAiGenerationRequestTypeModelConfig?.aiGenerationRequestTypeModelConfig
            ?.aiGenerationRequestTypeModelConfigFragment
    }

    // ==================== Credit Cost Default Operations ====================

    suspend fun getCreditCostDefaultById(
        id: Int
    ): AiGenerationCreditCostDefaultFragment? {
        val client = getGraphileClient()
        val query = GetAiGenerationCreditCostDefaultByIdQuery(id)
        val response = client.query(query).lanteNixExecute()
        // Null when no record comes back for this id.
        return response.lanteNixData().aiGenerationCreditCostDefault?.aiGenerationCreditCostDefaultFragment
    }

    suspend fun getCreditCostDefaultsByRequestTypeId(
        requestTypeId: Int
    ): List<AiGenerationCreditCostDefaultFragment> {
        val client = getGraphileClient()
        val query = GetAiGenerationCreditCostDefaultsByRequestTypeIdQuery(requestTypeId)
        val response = client.query(query).lanteNixExecute()
        // A null connection becomes an empty list, so "no defaults" and "no data" look the same to
        // callers.
        return response.lanteNixData().aiGenerationCreditCostDefaults?.nodes
            ?.map { it.aiGenerationCreditCostDefaultFragment }
            ?: emptyList()
    }

    /**
     * effectiveTo defaults to null and is passed through as-is; no range check is made against
     * costCredits or dates here.
     */
    suspend fun createCreditCostDefault(
        requestTypeId: Int,
        costCredits: Int,
        effectiveTo: Instant? = null
    ): AiGenerationCreditCostDefaultFragment? {
        val client = getGraphileClient()
        val mutation = CreateAiGenerationCreditCostDefaultMutation(requestTypeId, costCredits, effectiveTo)
        val response = client.mutation(mutation).lanteNixExecute()
        // Null if the payload or the created record is missing from the response.
        return response.lanteNixData().createAiGenerationCreditCostDefault?.aiGenerationCreditCostDefault
            ?.aiGenerationCreditCostDefaultFragment
    }


}
