package com.lantenix.apiclient.ai.generation

import com.lantenix.client.model.aiGeneration.toClientSide
import com.lantenix.service.graphql.fragment.AiGenerationRequestContextConfigFragment
import kotlinx.serialization.json.JsonElement

class AIGenerationClient {
	// Resolves request type, model, prompts and context for a generation request.
	// Context configs that come later in the matched list take precedence.
	suspend fun resolveGenerationRequestConfiguration(
		requestTypeId: Int,
		requestKindName: String,
		requestModule: String? = null,
		organizationId: String? = null,
		storeId: String? = null
	): AiGenerationRequestResolution {
		val requestType = getRequestTypeById(requestTypeId)
		val requestTypeModelConfigs = getRequestTypeModelConfigsByRequestTypeId(requestTypeId)
		val selectedRequestTypeModelConfig = selectRequestTypeModelConfig(requestTypeModelConfigs)
		val requestContextConfigs = getRequestContextConfigsByRequestTypeId(requestTypeId)
		val matchedRequestContextConfigs = selectRequestContextConfigs(
			requestContextConfigs,
			requestModule = requestModule,
			organizationId = organizationId,
			storeId = storeId
		)
		val requestContextConfig = matchedRequestContextConfigs.lastOrNull()
		// The model id comes from the latest matched context config that sets one. Only when none
		// do is the request type's selected model config used.
		val resolvedModelConfigId = matchedRequestContextConfigs.asReversed().firstNotNullOfOrNull { it.modelConfigId }
			?: selectedRequestTypeModelConfig?.modelConfigId
		// Unlike the model id, there is no request-type fallback here.
		val resolvedPromptConfigId = matchedRequestContextConfigs.asReversed().firstNotNullOfOrNull { it.aiPromptConfigId }
		// Blank prompts are skipped, so an earlier config's non-blank prompt wins over a later
		// blank one.
		val effectiveUserPrompt = matchedRequestContextConfigs.asReversed().firstNotNullOfOrNull { it.defaultUserPrompt?.takeIf { prompt -> prompt.isNotBlank() } }
		val effectiveInputJson = mergeContextJson(matchedRequestContextConfigs) { it.inputJson }
		val effectiveParametersJson = mergeContextJson(matchedRequestContextConfigs) { it.parametersJson }
		val modelConfig = resolvedModelConfigId?.let { getModelConfigById(it) }
		val promptConfig = resolvedPromptConfigId?.let { getAiPromptConfigById(it) }
		// If the resolved prompt config id is not found, this falls back to every prompt config
		// for the request type, not an empty list.
		val promptConfigs = promptConfig?.let { listOf(it) } ?: getAiPromptConfigsByRequestTypeId(requestTypeId)
		val activePromptConfigs = selectPromptConfigs(promptConfigs)
		val primaryPromptConfigId = selectPrimaryPromptConfigId(promptConfigs)
		val requestTypeError = when {
			requestType == null -> "AI request type $requestTypeId was not found."
			// This case comes before the next one so that a model id that was set but not found is
			// reported apart from having no model at all.
			resolvedModelConfigId != null && modelConfig == null -> "Model configuration $resolvedModelConfigId was not found."
			modelConfig == null -> "No active model configuration was found for request type $requestTypeId."
			!isModelTypeCompatible(requestKindName, modelConfig.modelType.toClientSide()) -> {
				"Model type ${modelConfig.modelType} is not compatible with request kind $requestKindName."
			}
			else -> null
		}

		// The resolution is returned even when requestTypeError is set.
		return AiGenerationRequestResolution(
			requestTypeError = requestTypeError,
			requestType = requestType,
			requestTypeModelConfigs = requestTypeModelConfigs,
			selectedRequestTypeModelConfig = selectedRequestTypeModelConfig,
			requestContextConfigs = requestContextConfigs,
			matchedRequestContextConfigs = matchedRequestContextConfigs,
			requestContextConfig = requestContextConfig,
			effectiveInputJson = effectiveInputJson,
			effectiveParametersJson = effectiveParametersJson,
			modelConfig = modelConfig,
			promptConfigs = promptConfigs,
			activePromptConfigs = activePromptConfigs,
			primaryPromptConfigId = primaryPromptConfigId,
			effectiveUserPrompt = effectiveUserPrompt
		)
	}

}
