package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.CreateAiGenerationBatchJobItemMutation
import com.lantenix.service.graphql.GetAiGenerationBatchJobItemsByAiRequestIdQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobItemsByBatchJobExecutionIdQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobItemsByBatchJobIdQuery
import com.lantenix.service.graphql.UpdateAiGenerationBatchJobItemMutation
import com.lantenix.service.graphql.fragment.AiGenerationBatchJobItemFragment
import com.lantenix.service.graphql.type.AiGenerationBatchItemStatus
import com.lantenix.service.graphql.type.UpdateAiGenerationBatchJobItemInput
import kotlinx.serialization.json.JsonElement

class AIGenerationClient {
    suspend fun getBatchJobItemsByBatchJobId(
        batchJobId: Int
    ): List<AiGenerationBatchJobItemFragment> {
        val query = GetAiGenerationBatchJobItemsByBatchJobIdQuery(
            batchJobId = batchJobId
        )
        val response = getGraphileClient().query(query).lanteNixExecute()
        val data = response.lanteNixData()
        // A missing connection is treated as no items, so callers get an empty list and cannot
        // tell it apart from a query that matched nothing.
        val nodes = data.aiGenerationBatchJobItems?.nodes ?: emptyList()
        // Keeps the node order from the response and unwraps each node to its shared fragment, so
        // all three lookups return the same type.
        return nodes.map { it.aiGenerationBatchJobItemFragment }
    }

    suspend fun getBatchJobItemsByBatchJobExecutionId(
        batchJobExecutionId: Int
    ): List<AiGenerationBatchJobItemFragment> {
        val query = GetAiGenerationBatchJobItemsByBatchJobExecutionIdQuery(
            batchJobExecutionId = batchJobExecutionId
        )
        val response = getGraphileClient().query(query).lanteNixExecute()
        val data = response.lanteNixData()
        val nodes = data.aiGenerationBatchJobItems?.nodes ?: emptyList()
        return nodes.map { it.aiGenerationBatchJobItemFragment }
    }

    suspend fun getBatchJobItemsByAiRequestId(
        aiRequestId: Int
    ): List<AiGenerationBatchJobItemFragment> {
        val query = GetAiGenerationBatchJobItemsByAiRequestIdQuery(
            aiRequestId = aiRequestId
        )
        val response = getGraphileClient().query(query).lanteNixExecute()
        val data = response.lanteNixData()
        val nodes = data.aiGenerationBatchJobItems?.nodes ?: emptyList()
        return nodes.map { it.aiGenerationBatchJobItemFragment }
    }

    /**
     * Only batchJobId, requestTypeId and idempotencyKey are required. Every other field defaults
     * to null and is handed to the mutation as given.
     */
    suspend fun createBatchJobItem(
        batchJobId: Int,
        aiRequestId: Int? = null,
        requestTypeId: Int,
        idempotencyKey: String,
        batchJobExecutionId: Int? = null,
        customId: String? = null,
        status: AiGenerationBatchItemStatus? = null,
        providerRequestId: String? = null,
        resultPayload: JsonElement? = null,
        errorMessage: String? = null,
        readyAt: kotlinx.datetime.Instant? = null,
        processedAt: kotlinx.datetime.Instant? = null,
        refundedAt: kotlinx.datetime.Instant? = null,
    ): AiGenerationBatchJobItemFragment? {
        val mutation = CreateAiGenerationBatchJobItemMutation(
            batchJobId = batchJobId,
            batchJobExecutionId = batchJobExecutionId,
            status = status,
            providerRequestId = providerRequestId,
            aiRequestId = aiRequestId,
            requestTypeId = requestTypeId,
            customId = customId,
            idempotencyKey = idempotencyKey,
            resultPayload = resultPayload,
            errorMessage = errorMessage,
            readyAt = readyAt,
            processedAt = processedAt,
            refundedAt = refundedAt,
        )
        val response = getGraphileClient().mutation(mutation).lanteNixExecute()
        val data = response.lanteNixData()
        // Returns null when the payload or its item is absent. Callers must handle null rather
        // than assume the row was created.
        return data.createAiGenerationBatchJobItem?.aiGenerationBatchJobItem?.aiGenerationBatchJobItemFragment
    }

    suspend fun updateBatchJobItem(
        input: UpdateAiGenerationBatchJobItemInput
    ): AiGenerationBatchJobItemFragment? {
        val mutation = UpdateAiGenerationBatchJobItemMutation(
            input = input
        )
        val response = getGraphileClient().mutation(mutation).lanteNixExecute()
        val data = response.lanteNixData()
        // Null here means the payload or item was absent. The input is passed through unchanged,
        // so callers decide which fields it sets.
        return data.updateAiGenerationBatchJobItem?.aiGenerationBatchJobItem?.aiGenerationBatchJobItemFragment
    }

}
