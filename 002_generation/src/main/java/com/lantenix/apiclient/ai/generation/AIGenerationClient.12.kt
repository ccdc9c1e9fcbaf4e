package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.AdmitMonthlyBatchMutation
import com.lantenix.service.graphql.GetAiGenerationAdminUsageReportQuery
import com.lantenix.service.graphql.GetAiGenerationAiRequestByStoreIdAndIdempotencyKeyQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobByStoreIdAndIdempotencyKeyQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobsByStoreIdQuery
import com.lantenix.service.graphql.RecoverMonthlyBatchAdmissionMutation
import com.lantenix.service.graphql.fragment.AiGenerationAiRequestFragment
import com.lantenix.service.graphql.fragment.AiGenerationBatchJobFragment
import kotlinx.serialization.json.JsonElement

class AIGenerationClient {
    suspend fun getAdminUsageReport(
        monthSettingsId: String?,
        storeId: String?,
        chargeMode: String?,
        page: Int,
        pageSize: Int,
    ): JsonElement {
        val response =
            getGraphileClient()
                .query(
                    GetAiGenerationAdminUsageReportQuery(
                        monthSettingsId = monthSettingsId,
                        storeId = storeId,
                        chargeMode = chargeMode,
                        page = page,
                        pageSize = pageSize,
                    ),
                ).lanteNixExecute()
        // A missing report is treated as a failure and throws IllegalStateException, unlike the
        // lookups below, which turn absence into null or an empty list.
        return response.lanteNixData().adminUsageReport ?: error("Admin usage report was not returned.")
    }

    suspend fun getBatchJobsByStoreId(storeId: String): List<AiGenerationBatchJobFragment> {
        val response =
            getGraphileClient()
                .query(GetAiGenerationBatchJobsByStoreIdQuery(storeId = storeId))
                .lanteNixExecute()
        // A null connection becomes an empty list, so an empty result cannot tell "no jobs" apart
        // from a missing field.
        return response.lanteNixData().aiGenerationBatchJobs?.nodes.orEmpty().map { it.aiGenerationBatchJobFragment }
    }

    suspend fun getBatchJobByStoreIdAndIdempotencyKey(
        storeId: String,
        idempotencyKey: String,
    ): AiGenerationBatchJobFragment? {
        val response =
            getGraphileClient()
                .query(
                    GetAiGenerationBatchJobByStoreIdAndIdempotencyKeyQuery(
                        storeId = storeId,
                        idempotencyKey = idempotencyKey,
                    ),
                ).lanteNixExecute()
        // Only the first matching node is used. No match gives null, and any further matches are
        // silently ignored.
        return response
            .lanteNixData()
            .aiGenerationBatchJobs
            ?.nodes
            ?.firstOrNull()
            ?.aiGenerationBatchJobFragment
    }

    suspend fun getAiRequestByStoreIdAndIdempotencyKey(
        storeId: String,
        idempotencyKey: String,
    ): AiGenerationAiRequestFragment? {
        val response =
            getGraphileClient()
                .query(
                    GetAiGenerationAiRequestByStoreIdAndIdempotencyKeyQuery(
                        storeId = storeId,
                        idempotencyKey = idempotencyKey,
                    ),
                ).lanteNixExecute()
        // Same rule as the batch-job lookup: null means nothing matched, and extra matches are
        // dropped.
        return response
            .lanteNixData()
            .aiGenerationAiRequests
            ?.nodes
            ?.firstOrNull()
            ?.aiGenerationAiRequestFragment
    }

    /**
     * job and items are passed through as raw JSON, and their shape is not checked here.
     */
    suspend fun admitMonthlyBatch(
        job: JsonElement,
        items: JsonElement,
    ): MonthlyBatchAdmission? {
        val response =
            getGraphileClient()
                .mutation(AdmitMonthlyBatchMutation(job = job, items = items))
                .lanteNixExecute()
        // A null payload or a null job returns null instead of throwing, so callers must handle
        // the absent case themselves.
        val batch = response.lanteNixData().admitMonthlyBatch?.aiGenerationBatchJob ?: return null
        return MonthlyBatchAdmission(
            job = batch.aiGenerationBatchJobFragment,
            items = batch.aiGenerationBatchJobItemsByBatchJobId.nodes.map { it.aiGenerationBatchJobItemFragment },
        )
    }

    suspend fun recoverMonthlyBatchAdmission(
        job: JsonElement,
        items: JsonElement,
    ): MonthlyBatchAdmission? {
        val response =
            getGraphileClient()
                .mutation(RecoverMonthlyBatchAdmissionMutation(job = job, items = items))
                .lanteNixExecute()
        // This uses the same null rule and result shape as admitMonthlyBatch, so callers can
        // handle both outcomes alike.
        val batch = response.lanteNixData().recoverMonthlyBatchAdmission?.aiGenerationBatchJob ?: return null
        return MonthlyBatchAdmission(
            job = batch.aiGenerationBatchJobFragment,
            items = batch.aiGenerationBatchJobItemsByBatchJobId.nodes.map { it.aiGenerationBatchJobItemFragment },
        )
    }
}
