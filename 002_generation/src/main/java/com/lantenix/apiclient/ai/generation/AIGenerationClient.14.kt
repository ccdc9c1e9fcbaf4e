package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.CreateAiGenerationBatchJobExecutionMutation
import com.lantenix.service.graphql.GetAiGenerationBatchJobExecutionsByStatusQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobItemByBatchJobIdAndIdempotencyKeyQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobItemByIdQuery
import com.lantenix.service.graphql.UpdateAiGenerationBatchJobExecutionMutation
import com.lantenix.service.graphql.fragment.AiGenerationBatchJobExecutionFragment
import com.lantenix.service.graphql.fragment.AiGenerationBatchJobItemFragment
import com.lantenix.service.graphql.type.AiGenerationBatchExecutionStatus
import com.lantenix.service.graphql.type.UpdateAiGenerationBatchJobExecutionInput

/**
 * The constructor is internal, so instances are only built inside this module.
 */
class AIGenerationClient internal constructor(private val applicationName: String) {

    suspend fun getBatchJobExecutionsByStatus(status: AiGenerationBatchExecutionStatus): List<AiGenerationBatchJobExecutionFragment> {
        val response = getGraphileClient()
            .query(GetAiGenerationBatchJobExecutionsByStatusQuery(status = status))
            .lanteNixExecute()
        // A missing connection and a missing node list both become an empty list, so callers
        // cannot tell them apart from a status with no executions.
        return response.lanteNixData().aiGenerationBatchJobExecutions?.nodes?.map { it.aiGenerationBatchJobExecutionFragment } ?: emptyList()
    }

    /**
     * Every optional argument defaults to null and is passed to the mutation unchanged.
     */
    suspend fun createBatchJobExecution(
        batchJobId: Int,
        provider: com.lantenix.service.graphql.type.AiGenerationProviderTypes,
        modelConfigId: Int? = null,
        status: AiGenerationBatchExecutionStatus? = null,
        providerBatchId: String? = null,
        providerStatus: String? = null,
        requestCount: Int? = null,
        readyCount: Int? = null,
        errorCount: Int? = null,
        submittedAt: kotlinx.datetime.Instant? = null,
        lastPolledAt: kotlinx.datetime.Instant? = null,
        nextPollAt: kotlinx.datetime.Instant? = null,
        completedAt: kotlinx.datetime.Instant? = null,
        errorMessage: String? = null,
        rawProviderPayload: kotlinx.serialization.json.JsonElement? = null
    ): AiGenerationBatchJobExecutionFragment? {
        val response = getGraphileClient()
            .mutation(
                CreateAiGenerationBatchJobExecutionMutation(
                    batchJobId = batchJobId,
                    provider = provider,
                    modelConfigId = modelConfigId,
                    status = status,
                    providerBatchId = providerBatchId,
                    providerStatus = providerStatus,
                    requestCount = requestCount,
                    readyCount = readyCount,
                    errorCount = errorCount,
                    submittedAt = submittedAt,
                    lastPolledAt = lastPolledAt,
                    nextPollAt = nextPollAt,
                    completedAt = completedAt,
                    errorMessage = errorMessage,
                    rawProviderPayload = rawProviderPayload
                )
            )
            .lanteNixExecute()

        // Null when the payload or its execution is absent.
        return response.lanteNixData().createAiGenerationBatchJobExecution?.aiGenerationBatchJobExecution?.aiGenerationBatchJobExecutionFragment
    }

    suspend fun updateBatchJobExecution(
        input: UpdateAiGenerationBatchJobExecutionInput,
    ): Int? {
        val response = getGraphileClient()
            .mutation(UpdateAiGenerationBatchJobExecutionMutation(input))
            .lanteNixExecute()

        // Only the updated execution's id is returned, not the row. Null means the mutation
        // payload carried no execution.
        return response.lanteNixData().updateAiGenerationBatchJobExecution?.aiGenerationBatchJobExecution?.id
    }

    suspend fun getBatchJobItemById(id: Int): AiGenerationBatchJobItemFragment? {
        val response = getGraphileClient()
            .query(GetAiGenerationBatchJobItemByIdQuery(id = id))
            .lanteNixExecute()
        // Null when no item with this id came back.
        return response.lanteNixData().aiGenerationBatchJobItem?.aiGenerationBatchJobItemFragment
    }

    suspend fun getBatchJobItemByBatchJobIdAndIdempotencyKey(
        batchJobId: Int,
        idempotencyKey: String
    ): AiGenerationBatchJobItemFragment? {
        val response = getGraphileClient()
            .query(
                GetAiGenerationBatchJobItemByBatchJobIdAndIdempotencyKeyQuery(
                    batchJobId = batchJobId,
                    idempotencyKey = idempotencyKey
                )
            )
            .lanteNixExecute()
        // The lookup comes back as a list of nodes, and only the first is kept. Any further
        // matches for the same batch job and idempotency key are ignored. Null means no item
        // matched.
        return response.lanteNixData().aiGenerationBatchJobItems?.nodes?.firstOrNull()?.aiGenerationBatchJobItemFragment
    }

}
