package com.lantenix.apiclient.ai.generation

import com.lantenix.service.graphql.fragment.AiGenerationAiPromptConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationBatchJobFragment
import com.lantenix.service.graphql.fragment.AiGenerationBatchJobItemFragment
import com.lantenix.service.graphql.fragment.AiGenerationModelConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestContextConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestTypeFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestTypeModelConfigFragment

internal class AIGenerationClient(
    private val graphQL: LantenixServiceGQLInstance,
) {
    /**
     * All properties are private, so outside this class their values surface only through equals,
     * hashCode, toString and copy; two resolutions are equal only when every list matches element
     * by element in order.
     */
    internal data class AiGenerationRequestResolution(
        private val requestTypeError: String?,
        private val requestType: AiGenerationRequestTypeFragment?,
        private val requestTypeModelConfigs: List<AiGenerationRequestTypeModelConfigFragment>,
        private val requestTypeModelConfig: AiGenerationRequestTypeModelConfigFragment?,
        private val requestContextConfigs: List<AiGenerationRequestContextConfigFragment>,
        private val matchedRequestContextConfigs: List<AiGenerationRequestContextConfigFragment>,
        private val requestContextConfig: AiGenerationRequestContextConfigFragment?,
        private val effectiveInputJson: kotlinx.serialization.json.JsonElement?,
        private val effectiveParametersJson: kotlinx.serialization.json.JsonElement?,
        private val modelConfig: AiGenerationModelConfigFragment?,
        private val rawPromptConfigs: List<AiGenerationAiPromptConfigFragment>,
        private val promptConfigs: List<AiGenerationAiPromptConfigFragment>,
        private val promptConfigId: Int?,
        private val effectiveUserPrompt: String?,
    )

    /**
     * Declared public, but reachable only within the module because the enclosing class is
     * internal. Equality compares items in order.
     */
    data class MonthlyBatchAdmission(
        val job: AiGenerationBatchJobFragment,
        val items: List<AiGenerationBatchJobItemFragment>,
    )
}
