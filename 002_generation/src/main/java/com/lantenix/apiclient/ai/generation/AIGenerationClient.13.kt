package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.CreateAiGenerationBatchJobMutation
import com.lantenix.service.graphql.GetAiGenerationBatchJobExecutionByIdQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobExecutionsByBatchJobIdQuery
import com.lantenix.service.graphql.ResolveUnacceptedMonthlyBatchMutation
import com.lantenix.service.graphql.UpdateAiGenerationBatchJobMutation
import com.lantenix.service.graphql.fragment.AiGenerationBatchJobExecutionFragment
import com.lantenix.service.graphql.fragment.AiGenerationBatchJobFragment
import com.lantenix.service.graphql.type.AiGenerationBatchChargeModes
import com.lantenix.service.graphql.type.AiGenerationBatchJobStatus
import com.lantenix.service.graphql.type.AiGenerationRequestModules
import com.lantenix.service.graphql.type.UpdateAiGenerationBatchJobInput
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

class AIGenerationClient {
    /**
     * Returns only the id of the resolved batch job. Null means the mutation payload or its batch
     * job was absent.
     */
    suspend fun resolveUnacceptedMonthlyBatch(evidence: JsonElement): Int? =
        getGraphileClient()
            .mutation(ResolveUnacceptedMonthlyBatchMutation(evidence))
            .lanteNixExecute()
            .lanteNixData()
            .resolveUnacceptedMonthlyBatch
            ?.aiGenerationBatchJob
            ?.id

    /**
     * Only storeId and idempotencyKey are required. Every other argument defaults to null and is
     * passed through to the mutation as null. The result is null when the payload or its batch job
     * is missing.
     */
    suspend fun createBatchJob(
        storeId: String,
        idempotencyKey: String,
        organizationId: String? = null,
        requestModule: AiGenerationRequestModules? = null,
        createdByUserId: String? = null,
        retryOfBatchJobId: Int? = null,
        chargeMode: AiGenerationBatchChargeModes? = null,
        status: AiGenerationBatchJobStatus? = null,
        requestedCount: Int? = null,
        submittedCount: Int? = null,
        processedCount: Int? = null,
        failedCount: Int? = null,
        metadata: JsonElement? = null,
        errorMessage: String? = null,
        submittedAt: Instant? = null,
        completedAt: Instant? = null,
    ): AiGenerationBatchJobFragment? =
        getGraphileClient()
            .mutation(
                CreateAiGenerationBatchJobMutation(
                    organizationId = organizationId,
                    storeId = storeId,
                    idempotencyKey = idempotencyKey,
                    requestModule = requestModule,
                    createdByUserId = createdByUserId,
                    retryOfBatchJobId = retryOfBatchJobId,
                    chargeMode = chargeMode,
                    status = status,
                    requestedCount = requestedCount,
                    submittedCount = submittedCount,
                    processedCount = processedCount,
                    failedCount = failedCount,
                    metadata = metadata,
                    errorMessage = errorMessage,
                    submittedAt = submittedAt,
                    completedAt = completedAt,
                ),
            )
            .lanteNixExecute()
            .lanteNixData()
            .createAiGenerationBatchJob
            ?.aiGenerationBatchJob
            ?.aiGenerationBatchJobFragment

    /**
     * Fields to change travel in the input object. Null when the payload or batch job is missing.
     */
    suspend fun updateBatchJob(input: UpdateAiGenerationBatchJobInput): AiGenerationBatchJobFragment? =
        getGraphileClient()
            .mutation(UpdateAiGenerationBatchJobMutation(input))
            .lanteNixExecute()
            .lanteNixData()
            .updateAiGenerationBatchJob
            ?.aiGenerationBatchJob
            ?.aiGenerationBatchJobFragment

    /**
     * Null when no execution comes back for this id.
     */
    suspend fun getBatchJobExecutionById(id: Int): AiGenerationBatchJobExecutionFragment? =
        getGraphileClient()
            .query(GetAiGenerationBatchJobExecutionByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJobExecution
            ?.aiGenerationBatchJobExecutionFragment

    /**
     * Returns an empty list, not null, when the connection or its nodes are absent, so callers
     * cannot tell "no executions" from "no connection returned". Order follows the nodes as
     * returned.
     */
    suspend fun getBatchJobExecutionsByBatchJobId(
        batchJobId: Int,
    ): List<AiGenerationBatchJobExecutionFragment> =
        getGraphileClient()
            .query(GetAiGenerationBatchJobExecutionsByBatchJobIdQuery(batchJobId))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJobExecutions
            ?.nodes
            ?.map { it.aiGenerationBatchJobExecutionFragment }
            .orEmpty()
}
