package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.GetAiGenerationBatchJobByIdQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobByPublicIdQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobsByChargeModeQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobsByStatusQuery
import com.lantenix.service.graphql.GetAiGenerationMonthlyBatchJobsQuery
import com.lantenix.service.graphql.UpdateAiGenerationStoreMonthlyCreditPolicyMutation
import com.lantenix.service.graphql.fragment.AiGenerationBatchJobFragment
import com.lantenix.service.graphql.fragment.AiGenerationStoreMonthlyCreditPolicyFragment
import com.lantenix.service.graphql.type.AiGenerationBatchChargeModes
import com.lantenix.service.graphql.type.AiGenerationBatchJobStatus
import com.lantenix.service.graphql.type.UpdateAiGenerationStoreMonthlyCreditPolicyInput
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds no state; each call asks getGraphileClient() for a client, so calls do not share anything
 * through this class.
 */
class AIGenerationClient {

    /**
     * Returns null when the mutation payload or its policy is absent, so a null result does not by
     * itself say why nothing came back.
     */
    suspend fun updateStoreMonthlyCreditPolicy(input: UpdateAiGenerationStoreMonthlyCreditPolicyInput): AiGenerationStoreMonthlyCreditPolicyFragment? {
        return getGraphileClient()
            .mutation(UpdateAiGenerationStoreMonthlyCreditPolicyMutation(input))
            .lanteNixExecute()
            .lanteNixData()
            .updateAiGenerationStoreMonthlyCreditPolicy
            ?.aiGenerationStoreMonthlyCreditPolicy
            ?.aiGenerationStoreMonthlyCreditPolicyFragment
    }

    /**
     * Returns null when no job has this id.
     */
    suspend fun getBatchJobById(id: Int): AiGenerationBatchJobFragment? {
        return getGraphileClient()
            .query(GetAiGenerationBatchJobByIdQuery(id = id))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJob
            ?.aiGenerationBatchJobFragment
    }

    /**
     * The query returns a list, so only the first node is used and any further matches are
     * ignored. An empty list gives null.
     */
    suspend fun getBatchJobByPublicId(publicId: String): AiGenerationBatchJobFragment? {
        return getGraphileClient()
            .query(GetAiGenerationBatchJobByPublicIdQuery(publicId = publicId))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJobs
            ?.nodes
            ?.firstOrNull()
            ?.aiGenerationBatchJobFragment
    }

    /**
     * A missing connection or node list gives an empty list, never null, so callers need no null
     * check.
     */
    suspend fun getBatchJobsByStatus(status: AiGenerationBatchJobStatus): List<AiGenerationBatchJobFragment> {
        return getGraphileClient()
            .query(GetAiGenerationBatchJobsByStatusQuery(status = status))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJobs
            ?.nodes
            ?.map { it.aiGenerationBatchJobFragment }
            .orEmpty()
    }

    suspend fun getBatchJobsByChargeMode(chargeMode: AiGenerationBatchChargeModes): List<AiGenerationBatchJobFragment> {
        return getGraphileClient()
            .query(GetAiGenerationBatchJobsByChargeModeQuery(chargeMode = chargeMode))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJobs
            ?.nodes
            ?.map { it.aiGenerationBatchJobFragment }
            .orEmpty()
    }

    /**
     * With a null monthSettingsId the key is left out rather than written as null, so the filter
     * holds only the source.
     */
    suspend fun getMonthlyBatchJobs(monthSettingsId: String? = null): List<AiGenerationBatchJobFragment> {
        // Filter jobs by the workflow context stored in their metadata
        val workflowMetaData = buildJsonObject {
            put("workflowContext", buildJsonObject {
                put("source", "LANTENIX_MONTHLY")
                monthSettingsId?.let { put("monthSettingsId", it) }
            })
        }
        return getGraphileClient()
            .query(GetAiGenerationMonthlyBatchJobsQuery(workflowMetaData))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJobs
            ?.nodes
            ?.map { it.aiGenerationBatchJobFragment }
            .orEmpty()
    }

}
