/*
 * Gives typed access to the AI generation records kept behind a Graphile GraphQL API, and builds a
 * few credit and configuration flows on top of them. Most methods build one generated Apollo query
 * or mutation, run it through lanteNixExecute and lanteNixData, and unwrap the fragment. Getters
 * give null for a missing single row and an empty list for a missing connection;
 * getAdminUsageReport throws instead. resolveGenerationRequestConfiguration combines request
 * types, model links, context configs and prompts into one resolution, and getActiveCreditPricing
 * picks a credit cost. grantMonthlyCredits, chargeCredits and refundCredits write credit
 * operations and then overwrite a credit balance, and chargeCredits' AiGenerationChargeSummary is
 * the input refundCredits expects. The class keeps no mutable state; the ApolloClient is read from
 * GraphileApiClient on each access.
 */
package com.lantenix.apiclient.ai.generation

import com.apollographql.apollo.ApolloClient
import com.apollographql.apollo.api.Optional
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.aiGeneration.AiGenerationAiPromptKindTypes
import com.lantenix.client.model.aiGeneration.AiGenerationAiRequestRefundPolicyAppliedTypes
import com.lantenix.client.model.aiGeneration.AiGenerationCreditAccountStatus
import com.lantenix.client.model.aiGeneration.AiGenerationCreditOperationBucketTypes
import com.lantenix.client.model.aiGeneration.AiGenerationCreditOperationDirectionTypes
import com.lantenix.client.model.aiGeneration.AiGenerationCreditOperationTypes
import com.lantenix.client.model.aiGeneration.AiGenerationGeneratedAssetTypes
import com.lantenix.client.model.aiGeneration.AiGenerationModelTypes
import com.lantenix.client.model.aiGeneration.AiGenerationProviderTypes
import com.lantenix.client.model.aiGeneration.AiGenerationRequestTypeCategories
import com.lantenix.client.model.aiGeneration.toClientSide
import com.lantenix.client.model.aiGeneration.toGraphQl
import com.lantenix.service.graphql.AdmitMonthlyBatchMutation
import com.lantenix.service.graphql.CreateAiGenerationAiPromptConfigMutation
import com.lantenix.service.graphql.CreateAiGenerationAiRequestMutation
import com.lantenix.service.graphql.CreateAiGenerationBatchJobExecutionMutation
import com.lantenix.service.graphql.CreateAiGenerationBatchJobItemMutation
import com.lantenix.service.graphql.CreateAiGenerationBatchJobMutation
import com.lantenix.service.graphql.CreateAiGenerationCreditAccountMutation
import com.lantenix.service.graphql.CreateAiGenerationCreditBalanceMutation
import com.lantenix.service.graphql.CreateAiGenerationCreditCostDefaultMutation
import com.lantenix.service.graphql.CreateAiGenerationCreditOperationMutation
import com.lantenix.service.graphql.CreateAiGenerationExtraCreditGrantMutation
import com.lantenix.service.graphql.CreateAiGenerationGeneratedAssetMutation
import com.lantenix.service.graphql.CreateAiGenerationModelConfigMutation
import com.lantenix.service.graphql.CreateAiGenerationOrganizationCreditPricingMutation
import com.lantenix.service.graphql.CreateAiGenerationRequestTypeModelConfigMutation
import com.lantenix.service.graphql.CreateAiGenerationRequestTypeMutation
import com.lantenix.service.graphql.CreateAiGenerationStoreCreditPricingMutation
import com.lantenix.service.graphql.CreateAiGenerationStoreMonthlyCreditPolicyMutation
import com.lantenix.service.graphql.GetAiGenerationAdminUsageReportQuery
import com.lantenix.service.graphql.GetAiGenerationAiPromptConfigByIdQuery
import com.lantenix.service.graphql.GetAiGenerationAiPromptConfigsByRequestTypeIdQuery
import com.lantenix.service.graphql.GetAiGenerationAiRequestByIdQuery
import com.lantenix.service.graphql.GetAiGenerationAiRequestByStoreIdAndIdempotencyKeyQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobByIdQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobByPublicIdQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobByStoreIdAndIdempotencyKeyQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobExecutionByIdQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobExecutionsByBatchJobIdQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobExecutionsByStatusQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobItemByBatchJobIdAndIdempotencyKeyQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobItemByIdQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobItemsByAiRequestIdQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobItemsByBatchJobExecutionIdQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobItemsByBatchJobIdQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobsByChargeModeQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobsByStatusQuery
import com.lantenix.service.graphql.GetAiGenerationBatchJobsByStoreIdQuery
import com.lantenix.service.graphql.GetAiGenerationCreditAccountByIdQuery
import com.lantenix.service.graphql.GetAiGenerationCreditAccountsByStatusQuery
import com.lantenix.service.graphql.GetAiGenerationCreditAccountsByStoreIdQuery
import com.lantenix.service.graphql.GetAiGenerationCreditBalanceByIdQuery
import com.lantenix.service.graphql.GetAiGenerationCreditBalancesByCreditAccountIdQuery
import com.lantenix.service.graphql.GetAiGenerationCreditCostDefaultByIdQuery
import com.lantenix.service.graphql.GetAiGenerationCreditCostDefaultsByRequestTypeIdQuery
import com.lantenix.service.graphql.GetAiGenerationCreditOperationsByOperationKeyQuery
import com.lantenix.service.graphql.GetAiGenerationGeneratedAssetByRequestAndTypeQuery
import com.lantenix.service.graphql.GetAiGenerationModelConfigByIdQuery
import com.lantenix.service.graphql.GetAiGenerationModelConfigsByCodeQuery
import com.lantenix.service.graphql.GetAiGenerationModelConfigsByProviderQuery
import com.lantenix.service.graphql.GetAiGenerationMonthlyBatchJobsQuery
import com.lantenix.service.graphql.GetAiGenerationOrganizationCreditPricingByIdQuery
import com.lantenix.service.graphql.GetAiGenerationOrganizationCreditPricingsByOrganizationIdQuery
import com.lantenix.service.graphql.GetAiGenerationOrganizationCreditPricingsByRequestTypeIdQuery
import com.lantenix.service.graphql.GetAiGenerationRequestContextConfigsByRequestTypeIdQuery
import com.lantenix.service.graphql.GetAiGenerationRequestTypeByIdQuery
import com.lantenix.service.graphql.GetAiGenerationRequestTypeModelConfigByIdQuery
import com.lantenix.service.graphql.GetAiGenerationRequestTypeModelConfigsByModelConfigIdQuery
import com.lantenix.service.graphql.GetAiGenerationRequestTypeModelConfigsByRequestTypeIdQuery
import com.lantenix.service.graphql.GetAiGenerationRequestTypesByCategoryQuery
import com.lantenix.service.graphql.GetAiGenerationRequestTypesByCodeQuery
import com.lantenix.service.graphql.GetAiGenerationStoreCreditPricingByIdQuery
import com.lantenix.service.graphql.GetAiGenerationStoreCreditPricingsByRequestTypeIdQuery
import com.lantenix.service.graphql.GetAiGenerationStoreCreditPricingsByStoreIdQuery
import com.lantenix.service.graphql.GetAiGenerationStoreMonthlyCreditPoliciesByStoreIdQuery
import com.lantenix.service.graphql.GetAiGenerationStoreMonthlyCreditPolicyByIdQuery
import com.lantenix.service.graphql.RecoverMonthlyBatchAdmissionMutation
import com.lantenix.service.graphql.ResolveUnacceptedMonthlyBatchMutation
import com.lantenix.service.graphql.UpdateAiGenerationAiPromptConfigMutation
import com.lantenix.service.graphql.UpdateAiGenerationAiRequestMutation
import com.lantenix.service.graphql.UpdateAiGenerationBatchJobExecutionMutation
import com.lantenix.service.graphql.UpdateAiGenerationBatchJobItemMutation
import com.lantenix.service.graphql.UpdateAiGenerationBatchJobMutation
import com.lantenix.service.graphql.UpdateAiGenerationCreditAccountMutation
import com.lantenix.service.graphql.UpdateAiGenerationCreditBalanceMutation
import com.lantenix.service.graphql.UpdateAiGenerationCreditCostDefaultMutation
import com.lantenix.service.graphql.UpdateAiGenerationCreditOperationMutation
import com.lantenix.service.graphql.UpdateAiGenerationExtraCreditGrantMutation
import com.lantenix.service.graphql.UpdateAiGenerationGeneratedAssetMutation
import com.lantenix.service.graphql.UpdateAiGenerationModelConfigMutation
import com.lantenix.service.graphql.UpdateAiGenerationOrganizationCreditPricingMutation
import com.lantenix.service.graphql.UpdateAiGenerationRequestTypeModelConfigMutation
import com.lantenix.service.graphql.UpdateAiGenerationRequestTypeMutation
import com.lantenix.service.graphql.UpdateAiGenerationStoreCreditPricingMutation
import com.lantenix.service.graphql.UpdateAiGenerationStoreMonthlyCreditPolicyMutation
import com.lantenix.service.graphql.fragment.AiGenerationAiPromptConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationAiRequestFragment
import com.lantenix.service.graphql.fragment.AiGenerationBatchJobExecutionFragment
import com.lantenix.service.graphql.fragment.AiGenerationBatchJobFragment
import com.lantenix.service.graphql.fragment.AiGenerationBatchJobItemFragment
import com.lantenix.service.graphql.fragment.AiGenerationCreditAccountFragment
import com.lantenix.service.graphql.fragment.AiGenerationCreditBalanceFragment
import com.lantenix.service.graphql.fragment.AiGenerationCreditCostDefaultFragment
import com.lantenix.service.graphql.fragment.AiGenerationCreditOperationFragment
import com.lantenix.service.graphql.fragment.AiGenerationExtraCreditGrantFragment
import com.lantenix.service.graphql.fragment.AiGenerationGeneratedAssetFragment
import com.lantenix.service.graphql.fragment.AiGenerationModelConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationOrganizationCreditPricingFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestContextConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestTypeFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestTypeModelConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationStoreCreditPricingFragment
import com.lantenix.service.graphql.fragment.AiGenerationStoreMonthlyCreditPolicyFragment
import com.lantenix.service.graphql.type.AiGenerationAiRequestPatch
import com.lantenix.service.graphql.type.AiGenerationAiRequestStatus
import com.lantenix.service.graphql.type.AiGenerationBatchChargeModes
import com.lantenix.service.graphql.type.AiGenerationBatchExecutionStatus
import com.lantenix.service.graphql.type.AiGenerationBatchItemStatus
import com.lantenix.service.graphql.type.AiGenerationBatchJobStatus
import com.lantenix.service.graphql.type.AiGenerationCreditBalancePatch
import com.lantenix.service.graphql.type.AiGenerationCreditOperationPatch
import com.lantenix.service.graphql.type.AiGenerationCreditOperationStatus
import com.lantenix.service.graphql.type.AiGenerationRequestModules
import com.lantenix.service.graphql.type.UpdateAiGenerationAiPromptConfigInput
import com.lantenix.service.graphql.type.UpdateAiGenerationAiRequestInput
import com.lantenix.service.graphql.type.UpdateAiGenerationBatchJobExecutionInput
import com.lantenix.service.graphql.type.UpdateAiGenerationBatchJobInput
import com.lantenix.service.graphql.type.UpdateAiGenerationBatchJobItemInput
import com.lantenix.service.graphql.type.UpdateAiGenerationCreditAccountInput
import com.lantenix.service.graphql.type.UpdateAiGenerationCreditBalanceInput
import com.lantenix.service.graphql.type.UpdateAiGenerationCreditCostDefaultInput
import com.lantenix.service.graphql.type.UpdateAiGenerationCreditOperationInput
import com.lantenix.service.graphql.type.UpdateAiGenerationExtraCreditGrantInput
import com.lantenix.service.graphql.type.UpdateAiGenerationGeneratedAssetInput
import com.lantenix.service.graphql.type.UpdateAiGenerationModelConfigInput
import com.lantenix.service.graphql.type.UpdateAiGenerationOrganizationCreditPricingInput
import com.lantenix.service.graphql.type.UpdateAiGenerationRequestTypeInput
import com.lantenix.service.graphql.type.UpdateAiGenerationRequestTypeModelConfigInput
import com.lantenix.service.graphql.type.UpdateAiGenerationStoreCreditPricingInput
import com.lantenix.service.graphql.type.UpdateAiGenerationStoreMonthlyCreditPolicyInput
import java.util.Locale
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Holds no mutable fields of its own. Nothing is cached between calls, so every method makes fresh
 * network round trips. The credit flows read a balance in one call and write new values in a later
 * call.
 */
class AIGenerationClient(
    private val graphileApiClient: GraphileApiClient,
) {
    /**
     * A getter rather than a stored value, so each call asks GraphileApiClient again. If that
     * object hands out a different ApolloClient later, the next call here uses it.
     */
    private val graphileClient: ApolloClient
        get() = graphileApiClient.graphileClient

    /**
     * Returns null when the server sends no request type for the id.
     * resolveGenerationRequestConfiguration turns that null into its "was not found" message
     * instead of throwing.
     */
    suspend fun getRequestTypeById(id: Int): AiGenerationRequestTypeFragment? {
        val call =
            graphileClient
                .query(GetAiGenerationRequestTypeByIdQuery(id))
        // The call is built first and executed separately. The generated Data class is named
        // explicitly because the chain that follows cannot infer it.
        val response = call.lanteNixExecute()
        return response
            .lanteNixData<GetAiGenerationRequestTypeByIdQuery.Data>()
            .aiGenerationRequestType
            ?.aiGenerationRequestTypeFragment
    }

	// Resolves request type, model, prompts and context for a generation request.
	// Context configs that come later in the matched list take precedence.
	suspend fun resolveGenerationRequestConfiguration(
		requestTypeId: Int,
		requestKindName: String,
		requestModule: String? = null,
		organizationId: String? = null,
		storeId: String? = null
	): AiGenerationRequestResolution {
		// The lookups run one after another, and each is its own round trip. Only the model and
		// prompt fetches further down depend on results gathered here.
		val requestType = getRequestTypeById(requestTypeId)
		// The request type's own model links are only a fallback. A modelConfigId on any matched
		// context config overrides the selected link when resolvedModelConfigId is computed.
		val requestTypeModelConfigs = getRequestTypeModelConfigsByRequestTypeId(requestTypeId)
		val selectedRequestTypeModelConfig = selectRequestTypeModelConfig(requestTypeModelConfigs)
		val requestContextConfigs = getRequestContextConfigsByRequestTypeId(requestTypeId)
		// Keeps only active configs whose module, organization and store each either equal the
		// request's value or are null (wildcard). The result is sorted from least to most
		// specific.
		val matchedRequestContextConfigs = selectRequestContextConfigs(
			requestContextConfigs,
			requestModule = requestModule,
			organizationId = organizationId,
			storeId = storeId
		)
		// Because the matched list is in ascending specificity score, the last entry is the
		// best-fitting config. It is handed back as requestContextConfig for callers that want a
		// single config.
		val requestContextConfig = matchedRequestContextConfigs.lastOrNull()
		// Walks from most to least specific and takes the first non-null modelConfigId, so a store
		// config without a model still inherits one set at organization or module level. Example:
		// matched [module config with model 3, store config with none] resolves to 3. Only if no
		// matched config names a model is the request-type link used.
		val resolvedModelConfigId = matchedRequestContextConfigs.asReversed().firstNotNullOfOrNull { it.modelConfigId }
			?: selectedRequestTypeModelConfig?.modelConfigId
		// There is no request-type fallback here. A null id means the full prompt list of the
		// request type is loaded below instead of a single chosen prompt.
		val resolvedPromptConfigId = matchedRequestContextConfigs.asReversed().firstNotNullOfOrNull { it.aiPromptConfigId }
		// Blank prompts such as "" or "  " are skipped, so a less specific config with real text
		// wins over a more specific one that holds only whitespace.
		val effectiveUserPrompt = matchedRequestContextConfigs.asReversed().firstNotNullOfOrNull { it.defaultUserPrompt?.takeIf { prompt -> prompt.isNotBlank() } }
		// The JSON is folded in list order, from least to most specific, so keys from more
		// specific configs overwrite the same keys from broader ones, while nested objects are
		// merged key by key.
		val effectiveInputJson = mergeContextJson(matchedRequestContextConfigs) { it.inputJson }
		val effectiveParametersJson = mergeContextJson(matchedRequestContextConfigs) { it.parametersJson }
		// Null when no id was resolved or when the server has no model config for that id. The
		// error chain below tells these two cases apart.
		val modelConfig = resolvedModelConfigId?.let { getModelConfigById(it) }
		val promptConfig = resolvedPromptConfigId?.let { getAiPromptConfigById(it) }
		// A prompt config chosen by a context config replaces the request type's whole prompt list
		// with a one-item list. Only when no context config names a prompt are all of the request
		// type's prompt configs fetched.
		val promptConfigs = promptConfig?.let { listOf(it) } ?: getAiPromptConfigsByRequestTypeId(requestTypeId)
		val activePromptConfigs = selectPromptConfigs(promptConfigs)
		// Repeats the same selection on the same raw list and takes the first id. It is null when
		// that selection leaves nothing.
		val primaryPromptConfigId = selectPrimaryPromptConfigId(promptConfigs)
		// Checks run in order and only the first failing one is reported. Example: if id 7 was
		// resolved but not fetched, the message is "Model configuration 7 was not found." If no id
		// was resolved at all, the message is the "No active model configuration" one.
		val requestTypeError = when {
			requestType == null -> "AI request type $requestTypeId was not found."
			resolvedModelConfigId != null && modelConfig == null -> "Model configuration $resolvedModelConfigId was not found."
			modelConfig == null -> "No active model configuration was found for request type $requestTypeId."
			// The model's GraphQL enum is converted to the client-side type that
			// isModelTypeCompatible compares against. Any request kind other than IMAGE, HASHTAGS
			// or CAPTION fails this check.
			!isModelTypeCompatible(requestKindName, modelConfig.modelType.toClientSide()) -> {
				"Model type ${modelConfig.modelType} is not compatible with request kind $requestKindName."
			}
			else -> null
		}

		// A configuration error is returned in requestTypeError rather than thrown. Every
		// intermediate list and choice is still filled in, so callers can log or show what was
		// considered.
		return AiGenerationRequestResolution(
			requestTypeError = requestTypeError,
			requestType = requestType,
			requestTypeModelConfigs = requestTypeModelConfigs,
			requestTypeModelConfig = selectedRequestTypeModelConfig,
			requestContextConfigs = requestContextConfigs,
			matchedRequestContextConfigs = matchedRequestContextConfigs,
			requestContextConfig = requestContextConfig,
			effectiveInputJson = effectiveInputJson,
			effectiveParametersJson = effectiveParametersJson,
			modelConfig = modelConfig,
			rawPromptConfigs = promptConfigs,
			promptConfigs = activePromptConfigs,
			promptConfigId = primaryPromptConfigId,
			effectiveUserPrompt = effectiveUserPrompt
		)
	}

    /**
     * Returns every context config of the request type unfiltered, inactive ones included. The
     * matching and ordering happen in selectRequestContextConfigs.
     */
    suspend fun getRequestContextConfigsByRequestTypeId(requestTypeId: Int): List<AiGenerationRequestContextConfigFragment> {
        val response = graphileClient.query(
            GetAiGenerationRequestContextConfigsByRequestTypeIdQuery(requestTypeId),
        ).lanteNixExecute()
            .lanteNixData()

        return response.aiGenerationRequestContextConfigs
            ?.nodes
            ?.map { it.aiGenerationRequestContextConfigFragment }
            .orEmpty()
    }

    /**
     * A null request value matches only configs whose field is also null. A non-null request value
     * matches configs with that exact value or with null. Example: for store S1 and no
     * organization, a config scoped to organization O1 is dropped, while a config with store S1
     * and a null organization is kept.
     */
    private fun selectRequestContextConfigs(
        contextConfigs: List<AiGenerationRequestContextConfigFragment>,
        requestModule: String?,
        organizationId: String?,
        storeId: String?,
    ): List<AiGenerationRequestContextConfigFragment> =
        contextConfigs
            .filter(AiGenerationRequestContextConfigFragment::isActive)
            .filter { config ->
                val configModule = config.requestModule?.name
                // With no module on the request, module-specific configs are never used; only
                // module-agnostic ones stay.
                val moduleMatches = if (requestModule == null) {
                    configModule == null
                } else {
                    configModule == null || configModule == requestModule
                }
                val organizationMatches = if (organizationId == null) {
                    config.organizationId == null
                } else {
                    config.organizationId == null || config.organizationId == organizationId
                }
                val storeMatches = if (storeId == null) {
                    config.storeId == null
                } else {
                    config.storeId == null || config.storeId == storeId
                }

                // All three dimensions must pass. A config scoped to a store never applies to a
                // request for another store, or to a request that carries no store at all.
                moduleMatches && organizationMatches && storeMatches
            }
            // Ascending specificity: the most specific config comes last.
            .sortedWith(
                compareBy<AiGenerationRequestContextConfigFragment> {
                    // Ties in score are broken by createdAt, then updatedAt, then id as text. The
                    // order is therefore fixed for equal scores, but ids compare as strings, so
                    // "10" sorts before "9".
                    contextConfigSpecificityScore(it, requestModule, organizationId, storeId)
                }
                    .thenBy { it.createdAt }
                    .thenBy { it.updatedAt }
                    .thenBy { it.id.toString() },
            )

    // Store match outweighs organization match, which outweighs module match.
    private fun contextConfigSpecificityScore(
        config: AiGenerationRequestContextConfigFragment,
        requestModule: String?,
        organizationId: String?,
        storeId: String?,
    ): Int {
        // The weights 1, 2 and 4 give every combination its own sum from 0 to 7, so a store match
        // alone (4) outranks an organization plus module match (3). A wildcard null field adds
        // nothing even though it passed the filter.
        var score = 0
        // The request module is compared with the config's enum constant name, the same comparison
        // the filter uses.
        if (requestModule != null && config.requestModule?.name == requestModule) {
            score += 1
        }
        if (organizationId != null && config.organizationId == organizationId) {
            score += 2
        }
        if (storeId != null && config.storeId == storeId) {
            score += 4
        }
        return score
    }

    /**
     * Folds from a null start. A config whose selector gives null is skipped, so it never erases
     * JSON merged from earlier configs. The result stays null only when no config has any JSON.
     */
    private fun mergeContextJson(
        configs: List<AiGenerationRequestContextConfigFragment>,
        selector: (AiGenerationRequestContextConfigFragment) -> JsonElement?,
    ): JsonElement? =
        configs.fold(initial = null as JsonElement?) { merged, config ->
            val next = selector(config) ?: return@fold merged
            // The later config is the overlay, so its values win over what has been merged so far.
            mergeJsonElements(merged, next)
        }

    /**
     * Only two objects are merged key by key. An array, primitive or JsonNull overlay replaces the
     * base whole, as does an object laid over a non-object. Example: base [1,2] with overlay [3]
     * gives [3].
     */
    private fun mergeJsonElements(base: JsonElement?, overlay: JsonElement): JsonElement =
        when {
            base == null -> overlay
            base is JsonObject && overlay is JsonObject -> mergeJsonObjects(base, overlay)
            else -> overlay
        }

    /**
     * Deep merge that builds a new object and leaves both inputs unchanged. Example: base
     * {"a":{"x":1,"y":2},"b":1} with overlay {"a":{"y":3},"c":4} gives
     * {"a":{"x":1,"y":3},"b":1,"c":4}.
     */
    private fun mergeJsonObjects(base: JsonObject, overlay: JsonObject): JsonObject =
        JsonObject(
            buildMap<String, JsonElement> {
                // Base keys are copied first, so keys missing from the overlay survive. buildMap
                // keeps insertion order, so base keys come before keys that only the overlay adds.
                base.forEach { (key, value) ->
                    put(key, value)
                }
                // A JsonNull value in the overlay replaces the base value with null rather than
                // removing the key.
                overlay.forEach { (key, overlayValue) ->
                    val baseValue = base[key]
                    put(
                        key,
                        if (baseValue is JsonObject && overlayValue is JsonObject) {
                            // Recurses only when both sides are objects, so the recursion depth
                            // equals the nesting depth of the JSON.
                            mergeJsonObjects(baseValue, overlayValue)
                        } else {
                            overlayValue
                        },
                    )
                }
            },
        )

    /**
     * Returns a list, not a single row. The result is empty when the server sends no connection or
     * no nodes.
     */
    suspend fun getRequestTypesByCode(code: String): List<AiGenerationRequestTypeFragment> {
        val response = graphileClient.query(
            GetAiGenerationRequestTypesByCodeQuery(code),
        ).lanteNixExecute()
            .lanteNixData()

        return response.aiGenerationRequestTypes
            ?.nodes
            ?.map { it.aiGenerationRequestTypeFragment }
            .orEmpty()
    }

    /**
     * The client-side category is converted to the GraphQL enum before the query is built.
     */
    suspend fun getRequestTypesByCategory(category: AiGenerationRequestTypeCategories): List<AiGenerationRequestTypeFragment> {
        val response = graphileClient.query(
            GetAiGenerationRequestTypesByCategoryQuery(category.toGraphQl()),
        ).lanteNixExecute()
            .lanteNixData()

        return response.aiGenerationRequestTypes
            ?.nodes
            ?.map { it.aiGenerationRequestTypeFragment }
            .orEmpty()
    }

    /**
     * Nullable arguments are passed to the generated mutation as they are, and the enums are
     * converted only when present. The result is null when the payload carries no created row.
     */
    suspend fun createRequestType(
        code: String,
        name: String,
        description: String?,
        category: AiGenerationRequestTypeCategories?,
        kind: AiGenerationGeneratedAssetTypes?,
        isBatchEnabled: Boolean?,
    ): AiGenerationRequestTypeFragment? {
        val response = graphileClient.mutation(
            CreateAiGenerationRequestTypeMutation(
                code = code,
                name = name,
                description = description,
                category = category?.toGraphQl(),
                kind = kind?.toGraphQl(),
                isBatchEnabled = isBatchEnabled,
            ),
        ).lanteNixExecute()
            .lanteNixData()

        return response.createAiGenerationRequestType
            ?.aiGenerationRequestType
            ?.aiGenerationRequestTypeFragment
    }

    /**
     * The caller builds the full input, including the id and the patch. This method only sends it
     * and unwraps the returned row.
     */
    suspend fun updateRequestType(input: UpdateAiGenerationRequestTypeInput): AiGenerationRequestTypeFragment? {
        val response = graphileClient.mutation(
                UpdateAiGenerationRequestTypeMutation(input),
            ).lanteNixExecute()
        return response.lanteNixData().updateAiGenerationRequestType?.aiGenerationRequestType?.aiGenerationRequestTypeFragment
    }

    /**
     * Used by resolveGenerationRequestConfiguration when a context config names a specific prompt.
     * Null means no such prompt config was returned.
     */
    suspend fun getAiPromptConfigById(id: Int): AiGenerationAiPromptConfigFragment? {
        val response = graphileClient.query(GetAiGenerationAiPromptConfigByIdQuery(id)).lanteNixExecute()
        return response.lanteNixData().aiGenerationAiPromptConfig?.aiGenerationAiPromptConfigFragment
    }

    // Returns an empty list when the server sends no configs.
    suspend fun getAiPromptConfigsByRequestTypeId(requestTypeId: Int): List<AiGenerationAiPromptConfigFragment> {
        val response = graphileClient.query(
                GetAiGenerationAiPromptConfigsByRequestTypeIdQuery(requestTypeId),
            ).lanteNixExecute()
        // orEmpty runs before map, so a missing connection gives an empty list rather than null.
        return response.lanteNixData().aiGenerationAiPromptConfigs?.nodes.orEmpty().map { it.aiGenerationAiPromptConfigFragment }
    }

    suspend fun createAiPromptConfig(
        requestTypeId: Int,
        name: String,
        promptKind: AiGenerationAiPromptKindTypes,
        promptText: String,
        variablesSchema: JsonElement? = null,
        outputSchema: JsonElement? = null,
    ): AiGenerationAiPromptConfigFragment? {
        // The mutation arguments are positional and must follow the generated constructor's
        // parameter order. name and promptText are both Strings, and variablesSchema and
        // outputSchema are both JSON, so a reordering would swap values without a compile error.
        val response = graphileClient.mutation(
                CreateAiGenerationAiPromptConfigMutation(
                    requestTypeId,
                    name,
                    promptKind.toGraphQl(),
                    promptText,
                    variablesSchema,
                    outputSchema,
                ),
            ).lanteNixExecute()
        return response.lanteNixData().createAiGenerationAiPromptConfig?.aiGenerationAiPromptConfig?.aiGenerationAiPromptConfigFragment
    }

    suspend fun updateAiPromptConfig(input: UpdateAiGenerationAiPromptConfigInput): AiGenerationAiPromptConfigFragment? {
        val response = graphileClient.mutation(
                UpdateAiGenerationAiPromptConfigMutation(input),
            ).lanteNixExecute()
        return response.lanteNixData().updateAiGenerationAiPromptConfig?.aiGenerationAiPromptConfig?.aiGenerationAiPromptConfigFragment
    }

    /**
     * Null when no model config has the id. The resolution flow reports that as "Model
     * configuration … was not found."
     */
    suspend fun getModelConfigById(id: Int): AiGenerationModelConfigFragment? {
        val response = graphileClient.query(GetAiGenerationModelConfigByIdQuery(id)).lanteNixExecute()
        return response.lanteNixData().aiGenerationModelConfig?.aiGenerationModelConfigFragment
    }

    /**
     * Unlike the getters above, this one falls back with the Elvis operator to emptyList; the
     * result is the same as orEmpty.
     */
    suspend fun getModelConfigsByCode(code: String): List<AiGenerationModelConfigFragment> {
        val result = graphileClient
            .query(GetAiGenerationModelConfigsByCodeQuery(code))
            .lanteNixExecute()
            .lanteNixData()
        return result.aiGenerationModelConfigs?.nodes?.map { it.aiGenerationModelConfigFragment } ?: emptyList()
    }

    /**
     * Converts the client-side provider to the GraphQL enum for the query variable.
     */
    suspend fun getModelConfigsByProvider(provider: AiGenerationProviderTypes): List<AiGenerationModelConfigFragment> {
        val result = graphileClient
            .query(GetAiGenerationModelConfigsByProviderQuery(provider.toGraphQl()))
            .lanteNixExecute()
            .lanteNixData()
        return result.aiGenerationModelConfigs?.nodes?.map { it.aiGenerationModelConfigFragment } ?: emptyList()
    }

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
        // All optional cost and config fields are forwarded as they are. A null is sent to the
        // generated mutation as given.
        val result = graphileClient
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

        return result.createAiGenerationModelConfig?.aiGenerationModelConfig?.aiGenerationModelConfigFragment
    }

    suspend fun updateModelConfig(input: UpdateAiGenerationModelConfigInput): AiGenerationModelConfigFragment? {
        val result = graphileClient
            .mutation(UpdateAiGenerationModelConfigMutation(input))
            .lanteNixExecute()
            .lanteNixData()

        return result.updateAiGenerationModelConfig?.aiGenerationModelConfig?.aiGenerationModelConfigFragment
    }

    /**
     * Fetches a single link between a request type and a model config.
     */
    suspend fun getRequestTypeModelConfigById(id: Int): AiGenerationRequestTypeModelConfigFragment? {
        val result = graphileClient
            .query(GetAiGenerationRequestTypeModelConfigByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData()

        return result.aiGenerationRequestTypeModelConfig?.aiGenerationRequestTypeModelConfigFragment
    }

    /**
     * resolveGenerationRequestConfiguration passes this list to selectRequestTypeModelConfig to
     * find its fallback model link.
     */
    suspend fun getRequestTypeModelConfigsByRequestTypeId(requestTypeId: Int): List<AiGenerationRequestTypeModelConfigFragment> {
        val result = graphileClient
            .query(GetAiGenerationRequestTypeModelConfigsByRequestTypeIdQuery(requestTypeId))
            .lanteNixExecute()
            .lanteNixData()

        return result.aiGenerationRequestTypeModelConfigs?.nodes?.map { it.aiGenerationRequestTypeModelConfigFragment } ?: emptyList()
    }

    // ==================== Request Type Model Config Operations ====================

    suspend fun getRequestTypeModelConfigsByModelConfigId(
        modelConfigId: Int
    ): List<AiGenerationRequestTypeModelConfigFragment> {
        // Copies the getter result to a local so the query is sent through one client instance.
        val client = graphileClient
        val query = GetAiGenerationRequestTypeModelConfigsByModelConfigIdQuery(modelConfigId)
        val response = client.query(query).lanteNixExecute()
        return response.lanteNixData().aiGenerationRequestTypeModelConfigs?.nodes
            ?.map { it.aiGenerationRequestTypeModelConfigFragment }
            ?: emptyList()
    }

    suspend fun createRequestTypeModelConfig(
        requestTypeId: Int,
        modelConfigId: Int
    ): AiGenerationRequestTypeModelConfigFragment? {
        val client = graphileClient
        // Arguments are positional: the request type id comes first and the model config id
        // second. Both are Ints, so swapping them would still compile.
        val mutation = CreateAiGenerationRequestTypeModelConfigMutation(requestTypeId, modelConfigId)
        val response = client.mutation(mutation).lanteNixExecute()
        return response.lanteNixData().createAiGenerationRequestTypeModelConfig?.aiGenerationRequestTypeModelConfig
            ?.aiGenerationRequestTypeModelConfigFragment
    }

    suspend fun updateRequestTypeModelConfig(
        input: UpdateAiGenerationRequestTypeModelConfigInput
    ): AiGenerationRequestTypeModelConfigFragment? {
        val client = graphileClient
        // Only the generated mutation wrapper is added here; the id and patch come from the
        // caller.
        val mutation = UpdateAiGenerationRequestTypeModelConfigMutation(input)
        val response = client.mutation(mutation).lanteNixExecute()
        return response.lanteNixData().updateAiGenerationRequestTypeModelConfig?.aiGenerationRequestTypeModelConfig
            ?.aiGenerationRequestTypeModelConfigFragment
    }

    // ==================== Credit Cost Default Operations ====================

    suspend fun getCreditCostDefaultById(
        id: Int
    ): AiGenerationCreditCostDefaultFragment? {
        val client = graphileClient
        val query = GetAiGenerationCreditCostDefaultByIdQuery(id)
        // Null when the server has no cost default for the id.
        val response = client.query(query).lanteNixExecute()
        return response.lanteNixData().aiGenerationCreditCostDefault?.aiGenerationCreditCostDefaultFragment
    }

    suspend fun getCreditCostDefaultsByRequestTypeId(
        requestTypeId: Int
    ): List<AiGenerationCreditCostDefaultFragment> {
        val client = graphileClient
        // getActiveCreditPricing uses this list as its last tier, after store and organization
        // pricing.
        val query = GetAiGenerationCreditCostDefaultsByRequestTypeIdQuery(requestTypeId)
        val response = client.query(query).lanteNixExecute()
        return response.lanteNixData().aiGenerationCreditCostDefaults?.nodes
            ?.map { it.aiGenerationCreditCostDefaultFragment }
            ?: emptyList()
    }

    suspend fun createCreditCostDefault(
        requestTypeId: Int,
        costCredits: Int,
        effectiveTo: Instant? = null
    ): AiGenerationCreditCostDefaultFragment? {
        val client = graphileClient
        // A null effectiveTo leaves the default open-ended. getActiveCreditPricing treats a null
        // end as having no upper bound.
        val mutation = CreateAiGenerationCreditCostDefaultMutation(requestTypeId, costCredits, effectiveTo)
        val response = client.mutation(mutation).lanteNixExecute()
        return response.lanteNixData().createAiGenerationCreditCostDefault?.aiGenerationCreditCostDefault
            ?.aiGenerationCreditCostDefaultFragment
    }

    // ── Credit Cost Default ──

    suspend fun updateCreditCostDefault(input: UpdateAiGenerationCreditCostDefaultInput): AiGenerationCreditCostDefaultFragment? {
        // The whole update response is unwrapped in one chain. The result is null when the payload
        // has no row.
        val call = graphileClient.mutation(UpdateAiGenerationCreditCostDefaultMutation(input))
        return call.lanteNixExecute().lanteNixData().updateAiGenerationCreditCostDefault?.aiGenerationCreditCostDefault?.aiGenerationCreditCostDefaultFragment
    }

    // ── Credit Accounts ──

    suspend fun getCreditAccountById(id: Int): AiGenerationCreditAccountFragment? {
        // Null when the server has no account for the id.
        val call = graphileClient.query(GetAiGenerationCreditAccountByIdQuery(id))
        return call.lanteNixExecute().lanteNixData().aiGenerationCreditAccount?.aiGenerationCreditAccountFragment
    }

    suspend fun getCreditAccountsByStoreId(storeId: String): List<AiGenerationCreditAccountFragment> {
        // Returns every account of the store, whatever its status.
        val call = graphileClient.query(GetAiGenerationCreditAccountsByStoreIdQuery(storeId))
        return call.lanteNixExecute().lanteNixData().aiGenerationCreditAccounts?.nodes?.map { it.aiGenerationCreditAccountFragment } ?: emptyList()
    }

    // Picks the store's preferred credit account, active accounts first.
    suspend fun getCreditAccountByStoreId(storeId: String): AiGenerationCreditAccountFragment? {
        // Sorting on a Boolean puts true (Active) first, and the sort is stable, so server order
        // decides among equals. Example: [Suspended A, Active B, Active C] gives B. With no active
        // account the first non-active one is returned, whereas ensureCreditAccount looks only at
        // active accounts.
        return getCreditAccountsByStoreId(storeId)
            .sortedByDescending { it.status == AiGenerationCreditAccountStatus.Active.toGraphQl() }
            .firstOrNull()
    }

    suspend fun getCreditAccountsByStatus(status: AiGenerationCreditAccountStatus): List<AiGenerationCreditAccountFragment> {
        // The client-side status is converted to the GraphQL enum for the filter.
        val call = graphileClient.query(GetAiGenerationCreditAccountsByStatusQuery(status.toGraphQl()))
        return call.lanteNixExecute().lanteNixData().aiGenerationCreditAccounts?.nodes?.map { it.aiGenerationCreditAccountFragment } ?: emptyList()
    }

    suspend fun createCreditAccount(
        storeId: String,
        organizationId: String? = null,
        timezone: String = "UTC",
    ): AiGenerationCreditAccountFragment? {
        // Arguments are positional, in the order store id, organization id, time zone. The time
        // zone defaults to the string "UTC".
        val call = graphileClient.mutation(CreateAiGenerationCreditAccountMutation(storeId, organizationId, timezone))
        return call.lanteNixExecute().lanteNixData().createAiGenerationCreditAccount?.aiGenerationCreditAccount?.aiGenerationCreditAccountFragment
    }

    suspend fun updateCreditAccount(input: UpdateAiGenerationCreditAccountInput): AiGenerationCreditAccountFragment? {
        val call = graphileClient.mutation(UpdateAiGenerationCreditAccountMutation(input))
        // The result is null when the update payload has no account.
        return call.lanteNixExecute().lanteNixData().updateAiGenerationCreditAccount?.aiGenerationCreditAccount?.aiGenerationCreditAccountFragment
    }

    /**
     * Null when the server has no balance for the id.
     */
    suspend fun getCreditBalanceById(id: Int): AiGenerationCreditBalanceFragment? =
        graphileClient
            .query(GetAiGenerationCreditBalanceByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationCreditBalance
            ?.aiGenerationCreditBalanceFragment

    /**
     * Returns the balances in server order. Both getCreditBalanceByStoreId and ensureCreditBalance
     * re-sort them by id.
     */
    suspend fun getCreditBalancesByCreditAccountId(creditAccountId: Int): List<AiGenerationCreditBalanceFragment> =
        graphileClient
            .query(GetAiGenerationCreditBalancesByCreditAccountIdQuery(creditAccountId))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationCreditBalances
            ?.nodes
            ?.map { it.aiGenerationCreditBalanceFragment }
            ?: emptyList()

    /**
     * A credit account can have multiple credit balances. They are sorted in
     * descending order and the first one is returned.
     */
    suspend fun getCreditBalanceByStoreId(storeId: String): AiGenerationCreditBalanceFragment? {
        // Goes through getCreditAccountByStoreId, so when the store has no active account the
        // balance may belong to a non-active one. It returns null both when the store has no
        // account and when the account has no balance.
        val creditAccount = getCreditAccountByStoreId(storeId)
            ?: return null

        return getCreditBalancesByCreditAccountId(creditAccount.id)
            .sortedByDescending { it.id }
            .firstOrNull()
    }

    /**
     * grantMonthlyCredits treats any result here as proof that the grant for that key already
     * exists.
     */
    suspend fun getCreditOperationsByOperationKey(operationKey: String): List<AiGenerationCreditOperationFragment> =
        graphileClient
            .query(GetAiGenerationCreditOperationsByOperationKeyQuery(operationKey))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationCreditOperations
            ?.nodes
            ?.map { it.aiGenerationCreditOperationFragment }
            ?: emptyList()

    /**
     * Only the account id is sent. Every balance field of the new row takes whatever value the
     * server gives it.
     */
    suspend fun createCreditBalance(creditAccountId: Int): AiGenerationCreditBalanceFragment? =
        graphileClient
            .mutation(CreateAiGenerationCreditBalanceMutation(creditAccountId))
            .lanteNixExecute()
            .lanteNixData()
            .createAiGenerationCreditBalance
            ?.aiGenerationCreditBalance
            ?.aiGenerationCreditBalanceFragment

    /**
     * Used by the grant, charge and refund flows, which all send absolute new values and a version
     * rather than deltas.
     */
    suspend fun updateCreditBalance(input: UpdateAiGenerationCreditBalanceInput): AiGenerationCreditBalanceFragment? =
        graphileClient
            .mutation(UpdateAiGenerationCreditBalanceMutation(input))
            .lanteNixExecute()
            .lanteNixData()
            .updateAiGenerationCreditBalance
            ?.aiGenerationCreditBalance
            ?.aiGenerationCreditBalanceFragment

    /**
     * Null when the server has no organization pricing for the id.
     */
    suspend fun getOrganizationCreditPricingById(id: Int): AiGenerationOrganizationCreditPricingFragment? =
        graphileClient
            .query(GetAiGenerationOrganizationCreditPricingByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationOrganizationCreditPricing
            ?.aiGenerationOrganizationCreditPricingFragment

    /**
     * Returns every pricing row of the organization, across all request types.
     */
    suspend fun getOrganizationCreditPricingsByOrganizationId(organizationId: String): List<AiGenerationOrganizationCreditPricingFragment> {
        val response = graphileClient
            .query(GetAiGenerationOrganizationCreditPricingsByOrganizationIdQuery(organizationId))
            .lanteNixExecute()
        return response.lanteNixData().aiGenerationOrganizationCreditPricings?.nodes
            ?.map { it.aiGenerationOrganizationCreditPricingFragment }
            ?: emptyList()
    }
    
    /**
     * getActiveCreditPricing fetches by request type and then filters by organization in memory.
     */
    suspend fun getOrganizationCreditPricingsByRequestTypeId(requestTypeId: Int): List<AiGenerationOrganizationCreditPricingFragment> {
        val response = graphileClient
            .query(GetAiGenerationOrganizationCreditPricingsByRequestTypeIdQuery(requestTypeId))
            .lanteNixExecute()
        return response.lanteNixData().aiGenerationOrganizationCreditPricings?.nodes
            ?.map { it.aiGenerationOrganizationCreditPricingFragment }
            ?: emptyList()
    }
    
    suspend fun createOrganizationCreditPricing(
        organizationId: String,
        requestTypeId: Int,
        costCredits: Int,
        effectiveTo: Instant? = null
    ): AiGenerationOrganizationCreditPricingFragment? {
        // Named arguments pass an effectiveTo of null through unchanged, which
        // getActiveCreditPricing reads as having no end.
        val response = graphileClient
            .mutation(
                CreateAiGenerationOrganizationCreditPricingMutation(
                    organizationId = organizationId,
                    requestTypeId = requestTypeId,
                    costCredits = costCredits,
                    effectiveTo =  effectiveTo
                )
            )
            .lanteNixExecute()
        return response.lanteNixData()
            .createAiGenerationOrganizationCreditPricing?.aiGenerationOrganizationCreditPricing?.aiGenerationOrganizationCreditPricingFragment
    }
    
    suspend fun updateOrganizationCreditPricing(input: UpdateAiGenerationOrganizationCreditPricingInput): AiGenerationOrganizationCreditPricingFragment? {
        // The caller's input carries the id and the patch.
        val response = graphileClient
            .mutation(UpdateAiGenerationOrganizationCreditPricingMutation(input))
            .lanteNixExecute()
        return response.lanteNixData()
            .updateAiGenerationOrganizationCreditPricing?.aiGenerationOrganizationCreditPricing?.aiGenerationOrganizationCreditPricingFragment
    }
    
    suspend fun getStoreCreditPricingById(id: Int): AiGenerationStoreCreditPricingFragment? {
        // Null when the server has no store pricing for the id.
        val response = graphileClient
            .query(GetAiGenerationStoreCreditPricingByIdQuery(id))
            .lanteNixExecute()
        return response.lanteNixData().aiGenerationStoreCreditPricing?.aiGenerationStoreCreditPricingFragment
    }
    
    suspend fun getStoreCreditPricingsByStoreId(storeId: String): List<AiGenerationStoreCreditPricingFragment> {
        // getActiveCreditPricing fetches a store's whole pricing list this way and then filters it
        // by request type in memory.
        val response = graphileClient
            .query(GetAiGenerationStoreCreditPricingsByStoreIdQuery(storeId))
            .lanteNixExecute()
        return response.lanteNixData().aiGenerationStoreCreditPricings?.nodes
            ?.map { it.aiGenerationStoreCreditPricingFragment }
            ?: emptyList()
    }

    suspend fun getStoreCreditPricingsByRequestTypeId(requestTypeId: Int): List<AiGenerationStoreCreditPricingFragment> {
        // Gives every store's pricing for one request type, unfiltered.
        val response = graphileClient.query(
            GetAiGenerationStoreCreditPricingsByRequestTypeIdQuery(requestTypeId)
        ).lanteNixExecute()
        return response.lanteNixData().aiGenerationStoreCreditPricings?.nodes?.map { it.aiGenerationStoreCreditPricingFragment } ?: emptyList()
    }

    suspend fun createStoreCreditPricing(
        organizationId: String? = null,
        storeId: String,
        requestTypeId: Int,
        costCredits: Int,
        effectiveTo: Instant? = null,
    ): AiGenerationStoreCreditPricingFragment? {
        // Arguments are positional, in the order organization id, store id, request type id, cost,
        // effective end. organizationId and storeId are both Strings, so swapping them would still
        // compile. A row whose organizationId equals the caller's is ranked first by
        // getActiveCreditPricing.
        val response = graphileClient.mutation(
            CreateAiGenerationStoreCreditPricingMutation(
                organizationId,
                storeId,
                requestTypeId,
                costCredits,
                effectiveTo,
            )
        ).lanteNixExecute()
        return response.lanteNixData().createAiGenerationStoreCreditPricing?.aiGenerationStoreCreditPricing
            ?.aiGenerationStoreCreditPricingFragment
    }

    suspend fun updateStoreCreditPricing(input: UpdateAiGenerationStoreCreditPricingInput): AiGenerationStoreCreditPricingFragment? {
        // Only the generated mutation wrapper is added here.
        val response = graphileClient.mutation(UpdateAiGenerationStoreCreditPricingMutation(input)).lanteNixExecute()
        return response.lanteNixData().updateAiGenerationStoreCreditPricing?.aiGenerationStoreCreditPricing?.aiGenerationStoreCreditPricingFragment
    }

    // Store monthly AI credit policy APIs.
    suspend fun getStoreMonthlyCreditPolicyById(id: Int): AiGenerationStoreMonthlyCreditPolicyFragment? {
        // Null when the server has no policy for the id.
        val response = graphileClient.query(GetAiGenerationStoreMonthlyCreditPolicyByIdQuery(id)).lanteNixExecute()
        return response.lanteNixData().aiGenerationStoreMonthlyCreditPolicy?.aiGenerationStoreMonthlyCreditPolicyFragment
    }

    suspend fun getStoreMonthlyCreditPoliciesByStoreId(storeId: String): List<AiGenerationStoreMonthlyCreditPolicyFragment> {
        // resolveMonthlyCreditPolicy filters and ranks this list in memory.
        val response = graphileClient.query(GetAiGenerationStoreMonthlyCreditPoliciesByStoreIdQuery(storeId)).lanteNixExecute()
        return response.lanteNixData().aiGenerationStoreMonthlyCreditPolicies?.nodes?.map { it.aiGenerationStoreMonthlyCreditPolicyFragment } ?: emptyList()
    }

    suspend fun createStoreMonthlyCreditPolicy(
        storeId: String,
        monthlyCredits: Int,
        effectiveFrom: Instant,
        effectiveTo: Instant? = null,
    ): AiGenerationStoreMonthlyCreditPolicyFragment? {
        // Arguments are positional, in the order store, monthly credits, effective start,
        // effective end. resolveMonthlyCreditPolicy later compares the stored bounds by calendar
        // date.
        val response = graphileClient.mutation(
            CreateAiGenerationStoreMonthlyCreditPolicyMutation(
                storeId,
                monthlyCredits,
                effectiveFrom,
                effectiveTo,
            )
        ).lanteNixExecute()
        return response.lanteNixData().createAiGenerationStoreMonthlyCreditPolicy?.aiGenerationStoreMonthlyCreditPolicy
            ?.aiGenerationStoreMonthlyCreditPolicyFragment
    }

    suspend fun updateStoreMonthlyCreditPolicy(input: UpdateAiGenerationStoreMonthlyCreditPolicyInput): AiGenerationStoreMonthlyCreditPolicyFragment? {
        // Returns null when the update payload has no policy.
        return graphileClient
            .mutation(UpdateAiGenerationStoreMonthlyCreditPolicyMutation(input))
            .lanteNixExecute()
            .lanteNixData()
            .updateAiGenerationStoreMonthlyCreditPolicy
            ?.aiGenerationStoreMonthlyCreditPolicy
            ?.aiGenerationStoreMonthlyCreditPolicyFragment
    }

    suspend fun getBatchJobById(id: Int): AiGenerationBatchJobFragment? {
        // Fetches the job by its numeric primary key, not by its public id.
        return graphileClient
            .query(GetAiGenerationBatchJobByIdQuery(id = id))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJob
            ?.aiGenerationBatchJobFragment
    }

    suspend fun getBatchJobByPublicId(publicId: String): AiGenerationBatchJobFragment? {
        // The public-id query returns a connection, and only its first node is used. Any further
        // matches are ignored.
        return graphileClient
            .query(GetAiGenerationBatchJobByPublicIdQuery(publicId = publicId))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJobs
            ?.nodes
            ?.firstOrNull()
            ?.aiGenerationBatchJobFragment
    }

    suspend fun getBatchJobsByStatus(status: AiGenerationBatchJobStatus): List<AiGenerationBatchJobFragment> {
        // The status is already the GraphQL enum, so no conversion is needed.
        return graphileClient
            .query(GetAiGenerationBatchJobsByStatusQuery(status = status))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJobs
            ?.nodes
            ?.map { it.aiGenerationBatchJobFragment }
            .orEmpty()
    }

    suspend fun getBatchJobsByChargeMode(chargeMode: AiGenerationBatchChargeModes): List<AiGenerationBatchJobFragment> {
        // The charge mode is already the GraphQL enum and is sent as it is.
        return graphileClient
            .query(GetAiGenerationBatchJobsByChargeModeQuery(chargeMode = chargeMode))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJobs
            ?.nodes
            ?.map { it.aiGenerationBatchJobFragment }
            .orEmpty()
    }

    suspend fun getMonthlyBatchJobs(monthSettingsId: String? = null): List<AiGenerationBatchJobFragment> {
        // Filter jobs by the workflow context stored in their metadata
        val workflowMetaData = buildJsonObject {
            put("workflowContext", buildJsonObject {
                put("source", "LANTENIX_MONTHLY")
                monthSettingsId?.let { put("monthSettingsId", it) }
            })
        }
        return graphileClient
            .query(GetAiGenerationMonthlyBatchJobsQuery(workflowMetaData))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJobs
            ?.nodes
            ?.map { it.aiGenerationBatchJobFragment }
            .orEmpty()
    }

    /**
     * Returns the report as raw JSON, with paging and filters passed straight through as query
     * variables.
     */
    suspend fun getAdminUsageReport(
        monthSettingsId: String?,
        storeId: String?,
        chargeMode: String?,
        page: Int,
        pageSize: Int,
    ): JsonElement {
        val response =
            graphileClient
                .query(
                    GetAiGenerationAdminUsageReportQuery(
                        monthSettingsId = monthSettingsId,
                        storeId = storeId,
                        chargeMode = chargeMode,
                        page = page,
                        pageSize = pageSize,
                    ),
                ).lanteNixExecute()
        // Unlike the other getters, a missing report throws IllegalStateException through error()
        // instead of returning null.
        return response.lanteNixData().adminUsageReport ?: error("Admin usage report was not returned.")
    }

    suspend fun getBatchJobsByStoreId(storeId: String): List<AiGenerationBatchJobFragment> {
        val response =
            graphileClient
                .query(GetAiGenerationBatchJobsByStoreIdQuery(storeId = storeId))
                .lanteNixExecute()
        // A missing connection gives an empty list.
        return response.lanteNixData().aiGenerationBatchJobs?.nodes.orEmpty().map { it.aiGenerationBatchJobFragment }
    }

    /**
     * Looks up a job by store and idempotency key, and only the first node is used. A caller can
     * check this before creating a job under the same key.
     */
    suspend fun getBatchJobByStoreIdAndIdempotencyKey(
        storeId: String,
        idempotencyKey: String,
    ): AiGenerationBatchJobFragment? {
        val response =
            graphileClient
                .query(
                    GetAiGenerationBatchJobByStoreIdAndIdempotencyKeyQuery(
                        storeId = storeId,
                        idempotencyKey = idempotencyKey,
                    ),
                ).lanteNixExecute()
        // Gives null when no job exists under the key.
        return response
            .lanteNixData()
            .aiGenerationBatchJobs
            ?.nodes
            ?.firstOrNull()
            ?.aiGenerationBatchJobFragment
    }

    /**
     * Lets a caller check whether a request is already stored under the key; only the first
     * matching node is returned.
     */
    suspend fun getAiRequestByStoreIdAndIdempotencyKey(
        storeId: String,
        idempotencyKey: String,
    ): AiGenerationAiRequestFragment? {
        val response =
            graphileClient
                .query(
                    GetAiGenerationAiRequestByStoreIdAndIdempotencyKeyQuery(
                        storeId = storeId,
                        idempotencyKey = idempotencyKey,
                    ),
                ).lanteNixExecute()
        return response
            .lanteNixData()
            .aiGenerationAiRequests
            ?.nodes
            ?.firstOrNull()
            ?.aiGenerationAiRequestFragment
    }

    /**
     * Job and items are sent as raw JSON, and the server answers with the job and its items in one
     * payload. The result is null when no batch job comes back.
     */
    suspend fun admitMonthlyBatch(
        job: JsonElement,
        items: JsonElement,
    ): MonthlyBatchAdmission? {
        val response =
            graphileClient
                .mutation(AdmitMonthlyBatchMutation(job = job, items = items))
                .lanteNixExecute()
        // The items connection is read without a null check, so it is expected to be present
        // whenever the job is.
        val batch = response.lanteNixData().admitMonthlyBatch?.aiGenerationBatchJob ?: return null
        return MonthlyBatchAdmission(
            job = batch.aiGenerationBatchJobFragment,
            items = batch.aiGenerationBatchJobItemsByBatchJobId.nodes.map { it.aiGenerationBatchJobItemFragment },
        )
    }

    /**
     * Same payload shape as admitMonthlyBatch. The two methods differ only in which server
     * mutation is called.
     */
    suspend fun recoverMonthlyBatchAdmission(
        job: JsonElement,
        items: JsonElement,
    ): MonthlyBatchAdmission? {
        val response =
            graphileClient
                .mutation(RecoverMonthlyBatchAdmissionMutation(job = job, items = items))
                .lanteNixExecute()
        val batch = response.lanteNixData().recoverMonthlyBatchAdmission?.aiGenerationBatchJob ?: return null
        return MonthlyBatchAdmission(
            job = batch.aiGenerationBatchJobFragment,
            items = batch.aiGenerationBatchJobItemsByBatchJobId.nodes.map { it.aiGenerationBatchJobItemFragment },
        )
    }

    /**
     * Only the id of the resulting batch job is returned, not the whole fragment.
     */
    suspend fun resolveUnacceptedMonthlyBatch(evidence: JsonElement): Int? =
        graphileClient
            .mutation(ResolveUnacceptedMonthlyBatchMutation(evidence))
            .lanteNixExecute()
            .lanteNixData()
            .resolveUnacceptedMonthlyBatch
            ?.aiGenerationBatchJob
            ?.id

    /**
     * Only the store id and idempotency key are required. Every other column is forwarded as
     * given, and the enums here are already GraphQL types.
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
        graphileClient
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
     * The caller's input carries the id and the patch.
     */
    suspend fun updateBatchJob(input: UpdateAiGenerationBatchJobInput): AiGenerationBatchJobFragment? =
        graphileClient
            .mutation(UpdateAiGenerationBatchJobMutation(input))
            .lanteNixExecute()
            .lanteNixData()
            .updateAiGenerationBatchJob
            ?.aiGenerationBatchJob
            ?.aiGenerationBatchJobFragment

    /**
     * Null when the server has no execution for the id.
     */
    suspend fun getBatchJobExecutionById(id: Int): AiGenerationBatchJobExecutionFragment? =
        graphileClient
            .query(GetAiGenerationBatchJobExecutionByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJobExecution
            ?.aiGenerationBatchJobExecutionFragment

    /**
     * Returns every execution of one batch job.
     */
    suspend fun getBatchJobExecutionsByBatchJobId(
        batchJobId: Int,
    ): List<AiGenerationBatchJobExecutionFragment> =
        graphileClient
            .query(GetAiGenerationBatchJobExecutionsByBatchJobIdQuery(batchJobId))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationBatchJobExecutions
            ?.nodes
            ?.map { it.aiGenerationBatchJobExecutionFragment }
            .orEmpty()

    /**
     * The status is the GraphQL enum, sent as it is.
     */
    suspend fun getBatchJobExecutionsByStatus(status: AiGenerationBatchExecutionStatus): List<AiGenerationBatchJobExecutionFragment> {
        val response = graphileClient
            .query(GetAiGenerationBatchJobExecutionsByStatusQuery(status = status))
            .lanteNixExecute()
        return response.lanteNixData().aiGenerationBatchJobExecutions?.nodes?.map { it.aiGenerationBatchJobExecutionFragment } ?: emptyList()
    }

    /**
     * provider is written out as the GraphQL type because the imported AiGenerationProviderTypes
     * is the client-side model enum. The two types cannot be mixed up here.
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
        val response = graphileClient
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

        // Null when the payload has no created execution.
        return response.lanteNixData().createAiGenerationBatchJobExecution?.aiGenerationBatchJobExecution?.aiGenerationBatchJobExecutionFragment
    }

    /**
     * Returns only the updated execution's id, not its fragment.
     */
    suspend fun updateBatchJobExecution(
        input: UpdateAiGenerationBatchJobExecutionInput,
    ): Int? {
        val response = graphileClient
            .mutation(UpdateAiGenerationBatchJobExecutionMutation(input))
            .lanteNixExecute()

        return response.lanteNixData().updateAiGenerationBatchJobExecution?.aiGenerationBatchJobExecution?.id
    }

    /**
     * Null when the server has no item for the id.
     */
    suspend fun getBatchJobItemById(id: Int): AiGenerationBatchJobItemFragment? {
        val response = graphileClient
            .query(GetAiGenerationBatchJobItemByIdQuery(id = id))
            .lanteNixExecute()
        return response.lanteNixData().aiGenerationBatchJobItem?.aiGenerationBatchJobItemFragment
    }

    /**
     * Looks up an item by its idempotency key within one job, not across jobs. Only the first node
     * is used.
     */
    suspend fun getBatchJobItemByBatchJobIdAndIdempotencyKey(
        batchJobId: Int,
        idempotencyKey: String
    ): AiGenerationBatchJobItemFragment? {
        val response = graphileClient
            .query(
                GetAiGenerationBatchJobItemByBatchJobIdAndIdempotencyKeyQuery(
                    batchJobId = batchJobId,
                    idempotencyKey = idempotencyKey
                )
            )
            .lanteNixExecute()
        return response.lanteNixData().aiGenerationBatchJobItems?.nodes?.firstOrNull()?.aiGenerationBatchJobItemFragment
    }

    suspend fun getBatchJobItemsByBatchJobId(
        batchJobId: Int
    ): List<AiGenerationBatchJobItemFragment> {
        val query = GetAiGenerationBatchJobItemsByBatchJobIdQuery(
            batchJobId = batchJobId
        )
        val response = graphileClient.query(query).lanteNixExecute()
        val data = response.lanteNixData()
        // A missing connection gives an empty list before map.
        val nodes = data.aiGenerationBatchJobItems?.nodes ?: emptyList()
        return nodes.map { it.aiGenerationBatchJobItemFragment }
    }

    suspend fun getBatchJobItemsByBatchJobExecutionId(
        batchJobExecutionId: Int
    ): List<AiGenerationBatchJobItemFragment> {
        val query = GetAiGenerationBatchJobItemsByBatchJobExecutionIdQuery(
            batchJobExecutionId = batchJobExecutionId
        )
        val response = graphileClient.query(query).lanteNixExecute()
        val data = response.lanteNixData()
        // Same unwrapping as the lookup by job id, filtered by execution instead.
        val nodes = data.aiGenerationBatchJobItems?.nodes ?: emptyList()
        return nodes.map { it.aiGenerationBatchJobItemFragment }
    }

    suspend fun getBatchJobItemsByAiRequestId(
        aiRequestId: Int
    ): List<AiGenerationBatchJobItemFragment> {
        val query = GetAiGenerationBatchJobItemsByAiRequestIdQuery(
            aiRequestId = aiRequestId
        )
        val response = graphileClient.query(query).lanteNixExecute()
        val data = response.lanteNixData()
        // Same unwrapping, filtered by the linked AI request.
        val nodes = data.aiGenerationBatchJobItems?.nodes ?: emptyList()
        return nodes.map { it.aiGenerationBatchJobItemFragment }
    }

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
        // Named arguments, so the order differs from the parameter list without changing which
        // value goes where.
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
        val response = graphileClient.mutation(mutation).lanteNixExecute()
        val data = response.lanteNixData()
        return data.createAiGenerationBatchJobItem?.aiGenerationBatchJobItem?.aiGenerationBatchJobItemFragment
    }

    suspend fun updateBatchJobItem(
        input: UpdateAiGenerationBatchJobItemInput
    ): AiGenerationBatchJobItemFragment? {
        // The caller's input carries the id and the patch.
        val mutation = UpdateAiGenerationBatchJobItemMutation(
            input = input
        )
        val response = graphileClient.mutation(mutation).lanteNixExecute()
        val data = response.lanteNixData()
        return data.updateAiGenerationBatchJobItem?.aiGenerationBatchJobItem?.aiGenerationBatchJobItemFragment
    }

    /**
     * Sends only the grant mutation. This method does not call updateCreditBalance, so the grant
     * alone does not change the balance row.
     */
    public suspend fun createExtraCreditGrant(
        storeId: String,
        creditAccountId: Int,
        creditsGranted: Int,
        grantedByUserId: String? = null,
        reason: String? = null,
        externalReference: String? = null,
        notes: String? = null,
        metadata: JsonElement? = null,
    ): AiGenerationExtraCreditGrantFragment? =
            graphileClient.mutation(
                CreateAiGenerationExtraCreditGrantMutation(
                    storeId = storeId,
                    creditAccountId = creditAccountId,
                    creditsGranted = creditsGranted,
                    grantedByUserId = grantedByUserId,
                    reason = reason,
                    externalReference = externalReference,
                    notes = notes,
                    metadata = metadata,
                )
            ).lanteNixExecute()
        .lanteNixData().createAiGenerationExtraCreditGrant?.aiGenerationExtraCreditGrant?.aiGenerationExtraCreditGrantFragment

    /**
     * The caller's input carries the id and the patch.
     */
    public suspend fun updateExtraCreditGrant(
        input: UpdateAiGenerationExtraCreditGrantInput
    ): AiGenerationExtraCreditGrantFragment? =
            graphileClient.mutation(
                UpdateAiGenerationExtraCreditGrantMutation(input = input)
            ).lanteNixExecute()
        .lanteNixData().updateAiGenerationExtraCreditGrant?.aiGenerationExtraCreditGrant?.aiGenerationExtraCreditGrantFragment

    /**
     * requestModule arrives as a String and is turned into the GraphQL enum with valueOf, so it
     * must be an exact constant name. That is the same form selectRequestContextConfigs compares
     * against.
     */
    public suspend fun createAiRequest(
        storeId: String,
        requestTypeId: Int,
        inputPayload: JsonElement,
        organizationId: String? = null,
        requestModule: String? = null,
        userId: String? = null,
        modelConfigId: Int? = null,
        aiPromptConfigId: Int? = null,
        idempotencyKey: String,
        userPrompt: String? = null,
        promptSnapshot: JsonElement? = null,
        outputPayload: JsonElement? = null,
        errorMessage: String? = null,
        providerRequestId: String? = null,
        refundPolicyApplied: AiGenerationAiRequestRefundPolicyAppliedTypes? = null,
        inputTokens: Int? = null,
        outputTokens: Int? = null,
        totalTokens: Int? = null,
        chargedPeriodStart: String? = null,
        chargedPeriodEnd: String? = null,
        startedAt: Instant? = null,
        completedAt: Instant? = null,
        finalizedAt: Instant? = null,
    ): AiGenerationAiRequestFragment? =
            graphileClient.mutation(
                CreateAiGenerationAiRequestMutation(
                    organizationId = organizationId,
                    storeId = storeId,
                    requestModule = requestModule?.let { AiGenerationRequestModules.valueOf(it) },
                    userId = userId,
                    requestTypeId = requestTypeId,
                    modelConfigId = modelConfigId,
                    aiPromptConfigId = aiPromptConfigId,
                    idempotencyKey = idempotencyKey,
                    userPrompt = userPrompt,
                    inputPayload = inputPayload,
                    promptSnapshot = promptSnapshot,
                    outputPayload = outputPayload,
                    errorMessage = errorMessage,
                    providerRequestId = providerRequestId,
                    refundPolicyApplied = refundPolicyApplied?.toGraphQl(),
                    inputTokens = inputTokens,
                    outputTokens = outputTokens,
                    totalTokens = totalTokens,
                    chargedPeriodStart = chargedPeriodStart,
                    chargedPeriodEnd = chargedPeriodEnd,
                    startedAt = startedAt,
                    completedAt = completedAt,
                    finalizedAt = finalizedAt,
                )
            ).lanteNixExecute()
        .lanteNixData().createAiGenerationAiRequest?.aiGenerationAiRequest?.aiGenerationAiRequestFragment

    /**
     * Null when the server has no request for the id.
     */
    suspend fun getAiRequestById(id: Int): AiGenerationAiRequestFragment? {
        val response = graphileClient
            .query(GetAiGenerationAiRequestByIdQuery(id))
            .lanteNixExecute()
        return response.lanteNixData().aiGenerationAiRequest?.aiGenerationAiRequestFragment
    }

    suspend fun updateAiRequest(
        input: UpdateAiGenerationAiRequestInput,
    ): AiGenerationAiRequestFragment? {
        // The other AI request methods all go through this one.
        val response = graphileClient
            .mutation(UpdateAiGenerationAiRequestMutation(input))
            .lanteNixExecute()
        return response.lanteNixData().updateAiGenerationAiRequest?.aiGenerationAiRequest?.aiGenerationAiRequestFragment
    }

    /**
     * Sends only the status and startedAt. Every other field is left out of the patch.
     */
    suspend fun markAiRequestProcessing(aiRequestId: Int) {
        updateAiRequest(
            UpdateAiGenerationAiRequestInput(
                id = aiRequestId,
                patch = AiGenerationAiRequestPatch(
                    status = Optional.present(AiGenerationAiRequestStatus.PROCESSING),
                    startedAt = Optional.present(Clock.System.now()),
                ),
            )
        )
    }

    /**
     * Null optional arguments become Optional.absent and are left out of the patch, so stored
     * values for them are not overwritten. The result of updateAiRequest is discarded, so a null
     * response goes unnoticed here.
     */
    suspend fun markAiRequestCompleted(
        aiRequestId: Int,
        outputPayload: JsonElement,
        providerRequestId: String? = null,
        inputTokens: Int? = null,
        outputTokens: Int? = null,
        totalTokens: Int? = null,
    ) {
        // errorMessage is absent rather than null, so this patch does not clear an earlier
        // message. finishedAt and completedAt come from two separate clock reads and may differ
        // slightly.
        updateAiRequest(
            UpdateAiGenerationAiRequestInput(
                id = aiRequestId,
                patch = AiGenerationAiRequestPatch(
                    status = Optional.present(AiGenerationAiRequestStatus.COMPLETED),
                    outputPayload = Optional.present(outputPayload),
                    errorMessage = Optional.absent(),
                    providerRequestId = providerRequestId?.let { Optional.present(it) } ?: Optional.absent(),
                    inputTokens = inputTokens?.let { Optional.present(it) } ?: Optional.absent(),
                    outputTokens = outputTokens?.let { Optional.present(it) } ?: Optional.absent(),
                    totalTokens = totalTokens?.let { Optional.present(it) } ?: Optional.absent(),
                    finishedAt = Optional.present(Clock.System.now()),
                    completedAt = Optional.present(Clock.System.now()),
                ),
            )
        )
    }

    suspend fun markAiRequestFailed(
        aiRequestId: Int,
        errorMessage: String,
        outputPayload: JsonElement? = null,
        inputTokens: Int? = null,
        outputTokens: Int? = null,
        totalTokens: Int? = null,
    ) {
        // Same optional handling as markAiRequestCompleted. Here the error message is always sent
        // and the output payload only when given.
        updateAiRequest(
            UpdateAiGenerationAiRequestInput(
                id = aiRequestId,
                patch = AiGenerationAiRequestPatch(
                    status = Optional.present(AiGenerationAiRequestStatus.FAILED),
                    errorMessage = Optional.present(errorMessage),
                    outputPayload = outputPayload?.let { Optional.present(it) } ?: Optional.absent(),
                    inputTokens = inputTokens?.let { Optional.present(it) } ?: Optional.absent(),
                    outputTokens = outputTokens?.let { Optional.present(it) } ?: Optional.absent(),
                    totalTokens = totalTokens?.let { Optional.present(it) } ?: Optional.absent(),
                    finishedAt = Optional.present(Clock.System.now()),
                    completedAt = Optional.present(Clock.System.now()),
                ),
            )
        )
    }

    /**
     * Converts the client-side enums to GraphQL enums. A refundBehavior is converted only when
     * present.
     */
    suspend fun createCreditOperation(
        creditAccountId: Int,
        storeId: String,
        operationKey: String,
        operationType: AiGenerationCreditOperationTypes,
        direction: AiGenerationCreditOperationDirectionTypes,
        creditBucket: AiGenerationCreditOperationBucketTypes,
        credits: Int,
        aiRequestId: Int? = null,
        requestTypeId: Int? = null,
        creditPeriodStart: String? = null,
        creditPeriodEnd: String? = null,
        relatedOperationId: Int? = null,
        affectsBalance: Boolean? = null,
        refundBehavior: AiGenerationAiRequestRefundPolicyAppliedTypes? = null,
        referenceType: String? = null,
        referenceId: String? = null,
        description: String? = null,
        metadata: JsonElement? = null,
    ): AiGenerationCreditOperationFragment? {
        val response = graphileClient
            .mutation(
                CreateAiGenerationCreditOperationMutation(
                    creditAccountId = creditAccountId,
                    storeId = storeId,
                    aiRequestId = aiRequestId,
                    requestTypeId = requestTypeId,
                    operationKey = operationKey,
                    operationType = operationType.toGraphQl(),
                    direction = direction.toGraphQl(),
                    creditBucket = creditBucket.toGraphQl(),
                    credits = credits,
                    creditPeriodStart = creditPeriodStart,
                    creditPeriodEnd = creditPeriodEnd,
                    relatedOperationId = relatedOperationId,
                    affectsBalance = affectsBalance,
                    refundBehavior = refundBehavior?.toGraphQl(),
                    referenceType = referenceType,
                    referenceId = referenceId,
                    description = description,
                    metadata = metadata,
                )
            )
            .lanteNixExecute()
        // Null when the payload has no created operation.
        return response.lanteNixData().createAiGenerationCreditOperation?.aiGenerationCreditOperation?.aiGenerationCreditOperationFragment
    }

    // MARK: - Monthly Grant
    suspend fun grantMonthlyCredits(
        creditAccount: AiGenerationCreditAccountFragment,
        monthlyCredits: Int,
        timeZone: TimeZone,
    ): Boolean {
        // This runs before the duplicate check, so a balance row may be created even when the
        // method later returns false.
        val balance = ensureCreditBalance(creditAccount.id)
        // The first and last day of the current month in the caller's time zone. This pair also
        // sets the operation's period and reference id.
        val period = currentMonthPeriod(timeZone)
        // The key includes the time zone id, so the same account granted under another zone gets a
        // different key. Example: account 12 in UTC gives "monthly-credit:12:<period start>:UTC".
        val operationKey = buildMonthlyGrantOperationKey(
            creditAccountId = creditAccount.id,
            periodStart = period.first,
            timeZone = timeZone
        )
        // A grant already recorded under this key for the period is not repeated.
        val existing = getCreditOperationsByOperationKey(operationKey)
        // false means the grant was already recorded, and the balance is left untouched.
        if (existing.isNotEmpty()) {
            return false
        }

        // Arguments are positional, in the order createCreditOperation uses: the first two nulls
        // are aiRequestId and requestTypeId, the next null is relatedOperationId, true is
        // affectsBalance, and the last null before the strings is refundBehavior.
        // "monthly-credit-job" and the period start are the reference type and id.
        val operation = graphileClient.mutation(
            CreateAiGenerationCreditOperationMutation(
                creditAccount.id,
                creditAccount.storeId,
                null,
                null,
                operationKey,
                AiGenerationCreditOperationTypes.MONTHLY_GRANT.toGraphQl(),
                AiGenerationCreditOperationDirectionTypes.CREDIT.toGraphQl(),
                AiGenerationCreditOperationBucketTypes.MONTHLY.toGraphQl(),
                monthlyCredits,
                period.first.toString(),
                period.second.toString(),
                null,
                true,
                null,
                "monthly-credit-job",
                period.first.toString(),
                "Monthly credit grant for ${creditAccount.storeId}",
                null
            )
        ).lanteNixExecute()

        val createdOperation = operation.lanteNixData().createAiGenerationCreditOperation?.aiGenerationCreditOperation
        // A missing fragment throws before the balance is touched.
        if (createdOperation?.aiGenerationCreditOperationFragment == null) {
            throw IllegalStateException(
                "Monthly credit operation could not be created for account ${creditAccount.id}."
            )
        }

        // version is read as an untyped value. A non-number counts as 0, so the new version
        // becomes 1.
        val currentVersion = balance.version as? Number
        // availableCreditsTotal is the new monthly grant plus the carried-over extra credits, so
        // any monthly credits left from the previous period are replaced, not added. For example,
        // monthlyCredits 500 and extraCreditsBalance 120 give an available balance of 620.
        val updatedBalance = updateCreditBalance(
            UpdateAiGenerationCreditBalanceInput(
                id = balance.id,
                patch = AiGenerationCreditBalancePatch(
                    monthlyCreditsBalance = Optional.present(monthlyCredits),
                    extraCreditsBalance = Optional.present(balance.extraCreditsBalance),
                    availableCreditsTotal = Optional.present(monthlyCredits + balance.extraCreditsBalance),
                    version = Optional.present((currentVersion?.toLong() ?: 0L) + 1L)
                )
            )
        )

        // When this throws, the grant operation already exists, so a later call with the same key
        // returns false without writing the balance.
        if (updatedBalance == null) {
            throw IllegalStateException(
                "Credit balance could not be updated for account ${creditAccount.id}."
            )
        }

        return true
    }

    suspend fun updateCreditOperation(input: UpdateAiGenerationCreditOperationInput): AiGenerationCreditOperationFragment? {
        // chargeCredits and refundCredits use this to mark their operations FAILED when rolling
        // back.
        val response = graphileClient.mutation(UpdateAiGenerationCreditOperationMutation(input)).lanteNixExecute()
        return response.lanteNixData().updateAiGenerationCreditOperation
            ?.aiGenerationCreditOperation
            ?.aiGenerationCreditOperationFragment
    }

    // MARK: - Generated Assets
    suspend fun createGeneratedAsset(
        storeId: String,
        assetType: AiGenerationGeneratedAssetTypes,
        aiRequestId: Int? = null,
        organizationId: String? = null,
        mimeType: String? = null,
        storageProvider: String? = null,
        storagePath: String? = null,
        fileName: String? = null,
        fileSizeBytes: Any? = null,
        width: Int? = null,
        height: Int? = null,
        contentJson: JsonElement? = null
    ): AiGenerationGeneratedAssetFragment? {
        // fileSizeBytes is typed Any? and forwarded unchanged, so it must be a value the generated
        // mutation's scalar handling accepts.
        val assetResponse = graphileClient.mutation(
            CreateAiGenerationGeneratedAssetMutation(
                aiRequestId = aiRequestId,
                organizationId = organizationId,
                storeId = storeId,
                assetType = assetType.toGraphQl(),
                mimeType = mimeType,
                storageProvider = storageProvider,
                storagePath = storagePath,
                fileName = fileName,
                fileSizeBytes = fileSizeBytes,
                width = width,
                height = height,
                contentJson = contentJson
            )
        ).lanteNixExecute()
        return assetResponse.lanteNixData().createAiGenerationGeneratedAsset
            ?.aiGenerationGeneratedAsset
            ?.aiGenerationGeneratedAssetFragment
    }

    /**
     * Only the first asset of the given type for the request is returned.
     */
    suspend fun getGeneratedAssetByRequestAndType(
        aiRequestId: Int,
        assetType: AiGenerationGeneratedAssetTypes
    ): AiGenerationGeneratedAssetFragment? = graphileClient
        .query(
            GetAiGenerationGeneratedAssetByRequestAndTypeQuery(
                aiRequestId = aiRequestId,
                assetType = assetType.toGraphQl()
            )
        )
        .lanteNixExecute()
        .lanteNixData()
        .aiGenerationGeneratedAssets
        ?.nodes
        ?.firstOrNull()
        ?.aiGenerationGeneratedAssetFragment

    /**
     * The caller's input carries the id and the patch.
     */
    suspend fun updateGeneratedAsset(
        input: UpdateAiGenerationGeneratedAssetInput
    ): AiGenerationGeneratedAssetFragment? = graphileClient
        .mutation(UpdateAiGenerationGeneratedAssetMutation(input))
        .lanteNixExecute()
        .lanteNixData()
        .updateAiGenerationGeneratedAsset
        ?.aiGenerationGeneratedAsset
        ?.aiGenerationGeneratedAssetFragment

    // Resolves the credit cost: store pricing first, then organization pricing, then the defaults.
    suspend fun getActiveCreditPricing(
        requestTypeId: Int,
        storeId: String,
        organizationId: String? = null
    ): Int? {
        // One timestamp is used for all three tiers, so they are judged at the same instant. Store
        // pricing is fetched by store and filtered to the request type, active flag and current
        // window. Rows are then ranked: a matching organization first, then higher priority.id,
        // then newest createdAt.
        val now = Clock.System.now()
        val storePrice = getStoreCreditPricingsByStoreId(storeId)
            .asSequence()
            .filter { storeRequestTypeMatches(requestTypeId, it) }
            .filter(::storeCreditPricingIsUsable)
            .filter { storeCreditPricingIsCurrent(now, it) }
            .sortedWith(compareByDescending<AiGenerationStoreCreditPricingFragment> { organizationId != null && it.organizationId == organizationId }
                .thenByDescending { it.priority.id }
                .thenByDescending { it.createdAt })
            .firstOrNull()
            ?.costCredits

        // The first usable store price ends the search, so organization and default pricing are
        // never consulted.
        if (storePrice != null) {
            return storePrice
        }

        // With no organization id this tier is skipped and the defaults decide.
        if (organizationId != null) {
            // Fetched by request type and filtered by organization, the reverse of the store tier.
            // The ranking is priority.id, then createdAt, both descending.
            val organizationPrice = getOrganizationCreditPricingsByRequestTypeId(requestTypeId)
                .asSequence()
                .filter { organizationMatches(organizationId, it) }
                .filter(::organizationPricingIsUsable)
                .filter { organizationPricingIsCurrent(now, it) }
                .sortedWith(compareByDescending<AiGenerationOrganizationCreditPricingFragment> { it.priority.id }
                    .thenByDescending { it.createdAt })
                .firstOrNull()
                ?.costCredits
            if (organizationPrice != null) {
                return organizationPrice
            }
        }

        // Null means no tier has a current active price, and callers get no cost at all.
        return getCreditCostDefaultsByRequestTypeId(requestTypeId)
            .asSequence()
            .filter(::defaultPricingIsUsable)
            .filter { defaultPricingIsCurrent(now, it) }
            .sortedWith(compareByDescending<AiGenerationCreditCostDefaultFragment> { it.priority.id }
                .thenByDescending { it.createdAt })
            .firstOrNull()
            ?.costCredits
    }

    suspend fun ensureCreditAccount(
        storeId: String,
        organizationId: String?
    ): AiGenerationCreditAccountFragment {
        // Only accounts whose status constant is named ACTIVE count, and the newest by createdAt
        // wins. getCreditAccountByStoreId keeps server order among active accounts instead.
        val existing = getCreditAccountsByStoreId(storeId)
            .filter { it.status.name == "ACTIVE" }
            .sortedByDescending { it.createdAt }
            .firstOrNull()
        if (existing != null) {
            return existing
        }

        // Creates the account with the default "UTC" time zone. checkNotNull throws
        // IllegalStateException when the mutation returns nothing.
        return checkNotNull(createCreditAccount(storeId = storeId, organizationId = organizationId)) {
            "Credit account could not be created for store $storeId."
        }
    }

    suspend fun ensureCreditBalance(creditAccountId: Int): AiGenerationCreditBalanceFragment {
        // The highest id wins, the same choice getCreditBalanceByStoreId makes for an account.
        val balances = getCreditBalancesByCreditAccountId(creditAccountId)
            .sortedByDescending { it.id }

        balances.firstOrNull()?.let { return it }

        // error() throws IllegalStateException when no balance comes back.
        return createCreditBalance(creditAccountId)
            ?: error("Credit balance could not be created for account $creditAccountId.")
    }

    suspend fun resolveMonthlyCreditPolicy(
        storeId: String,
        timeZone: TimeZone = TimeZone.UTC,
    ): AiGenerationStoreMonthlyCreditPolicyFragment? {
        // The current date is taken in the given time zone, so a policy's start or end date can
        // apply a day earlier or later than in UTC.
        val now = Clock.System.now().toLocalDateTime(timeZone).date
        val policies = getStoreMonthlyCreditPoliciesByStoreId(storeId)
            .asSequence()
            .filter { it.isActive }
            .filter { policy ->
                val effectiveFrom = policy.effectiveFrom.toLocalDateOrNull()
                // Both bounds are inclusive, and a bound that is missing or unparseable counts as
                // open. Example: for a policy running from the 1st to the 15th, the 15th still
                // matches.
                val effectiveUntil = policy.effectiveUntil.toLocalDateOrNull()
                (effectiveFrom == null || effectiveFrom <= now) &&
                    (effectiveUntil == null || now <= effectiveUntil)
            }
            .sortedWith(
                compareByDescending<AiGenerationStoreMonthlyCreditPolicyFragment> { it.effectiveFrom.toLocalDateOrNull() ?: LocalDate(1970, 1, 1) }
                    .thenByDescending { it.valuationType },
            )

        // The latest-starting policy wins. A policy without a readable start ranks as if it began
        // on the epoch date, so it comes last. Ties are broken by valuationType, descending.
        return policies.firstOrNull()
    }

    // Charges a request's AI generation credits from the monthly and extra balances,
    // records the charge operations, and restores the balance and fails the created
    // operations when a later step goes wrong.
    suspend fun chargeCredits(
        aiRequestId: Int,
        requestTypeId: Int,
        creditAccount: AiGenerationCreditAccountFragment,
        currentBalance: AiGenerationCreditBalanceFragment,
        totalCredits: Int,
        provider: AiGenerationProviderTypes,
        modelCode: String?,
        timeZone: TimeZone = TimeZone.UTC,
    ): AiGenerationChargeSummary {
        // The period is computed once, so the operations, the request and the summary all carry
        // the same month bounds.
        val (periodStart, periodEnd) = currentMonthPeriod(timeZone)
        // Monthly credits are spent first and the rest comes from extra credits. Example: cost 50
        // with monthly 30 and extra 40 gives monthlyUsed 30 and extraUsed 20. With a cost of 0,
        // both are 0 and no operations are created, but the balance and the request are still
        // updated.
        val monthlyUsed = minOf(totalCredits, currentBalance.monthlyCreditsBalance)
        val extraUsed = totalCredits - monthlyUsed
        val createdOperations = mutableListOf<AiGenerationCreditOperationFragment>()
        var monthlyChargeOperation: AiGenerationCreditOperationFragment? = null
        var extraChargeOperation: AiGenerationCreditOperationFragment? = null
        var balanceUpdated = false

        return try {
            // Runs inside try, so an insufficient balance throws IllegalStateException. The catch
            // then finds nothing to undo and rethrows. Example: cost 80 against 30 monthly and 40
            // extra needs 50 extra and fails.
            check(extraUsed <= currentBalance.extraCreditsBalance) {
                "Insufficient credits for store ${creditAccount.storeId}. Requested $totalCredits but only ${currentBalance.availableCreditsTotal} are available."
            }

            // Each bucket gets its own operation, keyed by request and bucket, such as
            // "ai-request:42:charge:monthly".
            if (monthlyUsed > 0) {
                monthlyChargeOperation = createCreditOperation(
                    creditAccountId = creditAccount.id,
                    storeId = creditAccount.storeId,
                    operationKey = buildOperationKey(aiRequestId, "charge", "monthly"),
                    operationType = AiGenerationCreditOperationTypes.REQUEST_CHARGE,
                    direction = AiGenerationCreditOperationDirectionTypes.DEBIT,
                    creditBucket = AiGenerationCreditOperationBucketTypes.MONTHLY,
                    credits = monthlyUsed,
                    aiRequestId = aiRequestId,
                    requestTypeId = requestTypeId,
                    creditPeriodStart = periodStart.toString(),
                    creditPeriodEnd = periodEnd.toString(),
                    description = buildOperationDescription("charge", provider, modelCode),
                    affectsBalance = true,
                )
                monthlyChargeOperation?.let { createdOperations += it }
            }

            if (extraUsed > 0) {
                extraChargeOperation = createCreditOperation(
                    creditAccountId = creditAccount.id,
                    storeId = creditAccount.storeId,
                    operationKey = buildOperationKey(aiRequestId, "charge", "extra"),
                    operationType = AiGenerationCreditOperationTypes.REQUEST_CHARGE,
                    direction = AiGenerationCreditOperationDirectionTypes.DEBIT,
                    creditBucket = AiGenerationCreditOperationBucketTypes.EXTRA,
                    credits = extraUsed,
                    aiRequestId = aiRequestId,
                    requestTypeId = requestTypeId,
                    creditPeriodStart = periodStart.toString(),
                    creditPeriodEnd = periodEnd.toString(),
                    description = buildOperationDescription("charge", provider, modelCode),
                    affectsBalance = true,
                )
                extraChargeOperation?.let { createdOperations += it }
            }

            // The new values are computed from the caller's currentBalance snapshot, not re-read
            // from the server. The snapshot passed in must therefore be the balance as it stands.
            updateCreditBalance(
                UpdateAiGenerationCreditBalanceInput(
                    id = currentBalance.id,
                    patch = AiGenerationCreditBalancePatch(
                        monthlyCreditsBalance = Optional.present(currentBalance.monthlyCreditsBalance - monthlyUsed),
                        extraCreditsBalance = Optional.present(currentBalance.extraCreditsBalance - extraUsed),
                        availableCreditsTotal = Optional.present(currentBalance.availableCreditsTotal - totalCredits),
                        version = Optional.present((currentBalance.version as? Number)?.toLong()?.plus(1L) ?: 1L),
                    ),
                ),
            ) ?: error("Credit balance could not be updated for account ${creditAccount.id}.")
            // Set only after the write succeeds, so the restore in catch runs only when there is
            // something to restore.
            balanceUpdated = true

            // Charge details and the PROCESSING status are written to the request. If this fails,
            // the balance is restored and the operations are failed.
            updateAiRequest(
                UpdateAiGenerationAiRequestInput(
                    id = aiRequestId,
                    patch = AiGenerationAiRequestPatch(
                        status = Optional.present(AiGenerationAiRequestStatus.PROCESSING),
                        creditsCharged = Optional.present(true),
                        creditsUsedMonthly = Optional.present(monthlyUsed),
                        creditsUsedExtra = Optional.present(extraUsed),
                        totalCreditsUsed = Optional.present(totalCredits),
                        chargedPeriodStart = Optional.present(periodStart.toString()),
                        chargedPeriodEnd = Optional.present(periodEnd.toString()),
                        startedAt = Optional.present(Clock.System.now()),
                    ),
                ),
            ) ?: error("AI request $aiRequestId could not be marked as processing.")

            // This summary is what refundCredits needs later to refund each bucket and link the
            // refund to its charge operation.
            AiGenerationChargeSummary(
                requestCostCredits = totalCredits,
                monthlyCreditsCharged = monthlyUsed,
                extraCreditsCharged = extraUsed,
                chargedPeriodStart = periodStart,
                chargedPeriodEnd = periodEnd,
                monthlyChargeOperation = monthlyChargeOperation,
                extraChargeOperation = extraChargeOperation,
            )
        } catch (error: Exception) {
            // Writes the snapshot values back, with the same version number the charge wrote.
            // runCatching keeps a failing restore from replacing the original error.
            if (balanceUpdated) {
                runCatching {
                    updateCreditBalance(
                        UpdateAiGenerationCreditBalanceInput(
                            id = currentBalance.id,
                            patch = AiGenerationCreditBalancePatch(
                                monthlyCreditsBalance = Optional.present(currentBalance.monthlyCreditsBalance),
                                extraCreditsBalance = Optional.present(currentBalance.extraCreditsBalance),
                                availableCreditsTotal = Optional.present(currentBalance.availableCreditsTotal),
                                version = Optional.present((currentBalance.version as? Number)?.toLong()?.plus(1L) ?: 1L),
                            ),
                        ),
                    )
                }
            }

            // Each created charge operation is marked FAILED and as not affecting the balance.
            // Each update runs in its own runCatching, so one failure does not stop the rest.
            createdOperations.forEach { operation ->
                runCatching {
                    updateCreditOperation(
                        UpdateAiGenerationCreditOperationInput(
                            id = operation.id,
                            patch = AiGenerationCreditOperationPatch(
                                status = Optional.present(AiGenerationCreditOperationStatus.FAILED),
                                affectsBalance = Optional.present(false),
                            ),
                        ),
                    )
                }
            }
            // The original exception reaches the caller after the cleanup attempts.
            throw error
        }
    }

	/**
	 * originalBalance is written back as absolute values rather than having the charged amounts
	 * added. Example: monthly 30 and extra 40 charged 50 becomes 0 and 20, and the refund writes
	 * 30 and 40 again.
	 */
	suspend fun refundCredits(
		aiRequestId: Int,
		creditAccount: AiGenerationCreditAccountFragment,
		originalBalance: AiGenerationCreditBalanceFragment,
		chargeSummary: AiGenerationChargeSummary?,
		errorMessage: String,
		outputPayload: JsonElement?,
		provider: AiGenerationProviderTypes,
		modelCode: String?,
		inputTokens: Int?,
		outputTokens: Int?,
		totalTokens: Int?,
	) {
		// With no charge summary or a zero cost there is nothing to give back. The request is only
		// marked FAILED with creditsRefunded false.
		if (chargeSummary == null || chargeSummary.requestCostCredits == 0) {
			failAiRequest(
				aiRequestId = aiRequestId,
				errorMessage = errorMessage,
				outputPayload = outputPayload,
				refunded = false,
				inputTokens = inputTokens,
				outputTokens = outputTokens,
				totalTokens = totalTokens,
			)
			return
		}

		val refundOperations: MutableList<AiGenerationCreditOperationFragment> = mutableListOf()
		// The version is one above the original balance's version, or 1 when that version is not a
		// number.
		val nextBalanceVersion: Long = (originalBalance.version as? Number)?.toLong()?.plus(
			1
		) ?: 1
		// Built once and reused by the rollback below, so both writes send identical values.
		val refundBalanceInput = UpdateAiGenerationCreditBalanceInput(
			patch = AiGenerationCreditBalancePatch(
				monthlyCreditsBalance = Optional.Present(originalBalance.monthlyCreditsBalance),
				extraCreditsBalance = Optional.Present(originalBalance.extraCreditsBalance),
				availableCreditsTotal = Optional.Present(originalBalance.availableCreditsTotal),
				version = Optional.Present(nextBalanceVersion),
			),
			id = originalBalance.id,
		)
		var refundBalanceUpdated = false

		try {
			// Each refund operation points at its charge operation through relatedOperationId.
			// That id is null when the summary holds no charge operation for the bucket.
			if (chargeSummary.monthlyCreditsCharged > 0) {
				val monthlyChargeOperationFragment =
					chargeSummary.monthlyChargeOperation
				// Refund keys such as "ai-request:42:refund:monthly" differ from the charge keys,
				// so both operations can exist for the same request.
				val refundOperationFragment = createCreditOperation(
					creditAccountId = creditAccount.id,
					storeId = creditAccount.storeId,
					operationKey = buildOperationKey(
						aiRequestId,
						"refund",
						"monthly",
					),
					operationType = AiGenerationCreditOperationTypes.REFUND,
					direction = AiGenerationCreditOperationDirectionTypes.CREDIT,
					creditBucket = AiGenerationCreditOperationBucketTypes.MONTHLY,
					credits = chargeSummary.monthlyCreditsCharged,
					aiRequestId = aiRequestId,
					creditPeriodStart = chargeSummary.chargedPeriodStart.toString(),
					creditPeriodEnd = chargeSummary.chargedPeriodEnd.toString(),
					relatedOperationId = monthlyChargeOperationFragment?.id,
					affectsBalance = true,
					refundBehavior = AiGenerationAiRequestRefundPolicyAppliedTypes.RESTORE_SAME_BUCKET,
					description = buildOperationDescription(
						"refund",
						provider,
						modelCode,
					),
				)
				refundOperationFragment?.let(refundOperations::add)
			}

			if (chargeSummary.extraCreditsCharged > 0) {
				val extraChargeOperationFragment = chargeSummary.extraChargeOperation
				val refundOperationFragment = createCreditOperation(
					creditAccountId = creditAccount.id,
					storeId = creditAccount.storeId,
					operationKey = buildOperationKey(
						aiRequestId,
						"refund",
						"extra",
					),
					operationType = AiGenerationCreditOperationTypes.REFUND,
					direction = AiGenerationCreditOperationDirectionTypes.CREDIT,
					creditBucket = AiGenerationCreditOperationBucketTypes.EXTRA,
					credits = chargeSummary.extraCreditsCharged,
					aiRequestId = aiRequestId,
					creditPeriodStart = chargeSummary.chargedPeriodStart.toString(),
					creditPeriodEnd = chargeSummary.chargedPeriodEnd.toString(),
					relatedOperationId = extraChargeOperationFragment?.id,
					affectsBalance = true,
					refundBehavior = AiGenerationAiRequestRefundPolicyAppliedTypes.RESTORE_SAME_BUCKET,
					description = buildOperationDescription(
						"refund",
						provider,
						modelCode,
					),
				)
				refundOperationFragment?.let(refundOperations::add)
			}

			// The flag is set only when the update returns a row. A null response throws and leads
			// into the rollback.
			updateCreditBalance(refundBalanceInput)?.let { refundBalanceUpdated = true } ?: error(
				"Credit balance ${originalBalance.id} could not be refunded.",
			)

			// The GraphQL refund enum is written out in full because the imported type of the same
			// name is the client-side model enum.
			updateAiRequest(
				UpdateAiGenerationAiRequestInput(
					patch = AiGenerationAiRequestPatch(
						status = Optional.Present(AiGenerationAiRequestStatus.REFUNDED),
						outputPayload = outputPayload?.let { Optional.Present(it) }
							?: Optional.Absent,
						errorMessage = Optional.Present(errorMessage),
						creditsRefunded = Optional.Present(true),
						refundPolicyApplied = Optional.Present(
							com.lantenix.service.graphql.type.AiGenerationAiRequestRefundPolicyAppliedTypes.RESTORE_SAME_BUCKET,
						),
						inputTokens = inputTokens?.let { Optional.Present(it) } ?: Optional.Absent,
						outputTokens = outputTokens?.let { Optional.Present(it) } ?: Optional.Absent,
						totalTokens = totalTokens?.let { Optional.Present(it) } ?: Optional.Absent,
						completedAt = Optional.Present(Clock.System.now()),
						updatedAt = Optional.Present(Clock.System.now()),
					),
					id = aiRequestId,
				),
			) ?: error("AI request $aiRequestId could not be marked as refunded.")
		} catch (throwable: Exception) {
			// On failure, reapply the original balance and mark the created refund operations as failed.
			runCatching {
				// Sends the same values and version as the refund write itself.
				if (refundBalanceUpdated) {
					updateCreditBalance(
						UpdateAiGenerationCreditBalanceInput(
							patch = AiGenerationCreditBalancePatch(
								monthlyCreditsBalance = Optional.Present(originalBalance.monthlyCreditsBalance),
								extraCreditsBalance = Optional.Present(originalBalance.extraCreditsBalance),
								availableCreditsTotal = Optional.Present(originalBalance.availableCreditsTotal),
								version = Optional.Present(nextBalanceVersion),
							),
							id = originalBalance.id,
						),
					)
				}
			}

			// Each operation is marked failed and as not affecting the balance in its own runCatching, so one failed
			// update does not skip the rest.
			refundOperations.forEach { refundOperation ->
				runCatching {
					updateCreditOperation(
						UpdateAiGenerationCreditOperationInput(
							patch = AiGenerationCreditOperationPatch(
								status = Optional.Present(AiGenerationCreditOperationStatus.FAILED),
								affectsBalance = Optional.Present(false),
							),
							id = refundOperation.id,
						),
					)
				}
			}

			// The original exception reaches the caller after the cleanup attempts.
			throw throwable
		}
	}

    /**
     * The result supplies the fallback model id in resolveGenerationRequestConfiguration.
     */
    private fun selectRequestTypeModelConfig(
        modelConfigs: List<AiGenerationRequestTypeModelConfigFragment>
    ): AiGenerationRequestTypeModelConfigFragment? =
        selectActiveFirstOrNull(modelConfigs, { it.isActive }, requestTypeModelConfigComparator())

    /**
     * Turns the raw prompt list into the activePromptConfigs of the resolution.
     */
    private fun selectPromptConfigs(
        promptConfigs: List<AiGenerationAiPromptConfigFragment>
    ): List<AiGenerationAiPromptConfigFragment> =
        selectActiveSorted(promptConfigs, { it.isActive }, promptConfigComparator())

    /**
     * Runs the selection again and takes the first entry's id.
     */
    private fun selectPrimaryPromptConfigId(promptConfigs: List<AiGenerationAiPromptConfigFragment>): Int? =
        selectPromptConfigs(promptConfigs).firstOrNull()?.id

    /**
     * Image requests need an image model; hashtag and caption requests need a non-image model.
     */
    private fun isModelTypeCompatible(requestKindName: String, modelType: AiGenerationModelTypes): Boolean =
        when (requestKindName.uppercase(Locale.ROOT)) {
            "IMAGE" -> modelType == AiGenerationModelTypes.IMAGE
            "HASHTAGS", "CAPTION" -> modelType != AiGenerationModelTypes.IMAGE
            else -> false
        }

    /**
     * refunded picks both the REFUNDED or FAILED status and the creditsRefunded flag, so the two
     * always agree. Null token counts and payload are left out of the patch.
     */
    private suspend fun failAiRequest(
        aiRequestId: Int,
        errorMessage: String,
        outputPayload: JsonElement? = null,
        refunded: Boolean = false,
        inputTokens: Int? = null,
        outputTokens: Int? = null,
        totalTokens: Int? = null,
    ) {
        updateAiRequest(
            UpdateAiGenerationAiRequestInput(
                patch = AiGenerationAiRequestPatch(
                    status = Optional.Present(
                        if (refunded) AiGenerationAiRequestStatus.REFUNDED else AiGenerationAiRequestStatus.FAILED
                    ),
                    outputPayload = outputPayload?.let { Optional.Present(it) } ?: Optional.Absent,
                    errorMessage = Optional.Present(errorMessage),
                    creditsRefunded = Optional.Present(refunded),
                    inputTokens = inputTokens?.let { Optional.Present(it) } ?: Optional.Absent,
                    outputTokens = outputTokens?.let { Optional.Present(it) } ?: Optional.Absent,
                    totalTokens = totalTokens?.let { Optional.Present(it) } ?: Optional.Absent,
                    completedAt = Optional.Present(Clock.System.now()),
                    updatedAt = Optional.Present(Clock.System.now()),
                ),
                id = aiRequestId,
            )
        )
    }

    /**
     * Example: request 42, "charge", "monthly" gives "ai-request:42:charge:monthly".
     */
    private fun buildOperationKey(aiRequestId: Int, operationKind: String, bucket: String): String =
        "ai-request:$aiRequestId:$operationKind:$bucket"

    /**
     * Example: account 12 in UTC gives "monthly-credit:12:<period start>:UTC". The period start is
     * written as an ISO date.
     */
    private fun buildMonthlyGrantOperationKey(creditAccountId: Int, periodStart: LocalDate, timeZone: TimeZone): String =
        "monthly-credit:$creditAccountId:$periodStart:${timeZone.id}"

    /**
     * Example: provider X with model code m1 gives "AI generation charge via X (m1)". Without a
     * model code the parenthesized part is left out.
     */
    private fun buildOperationDescription(
        operationKind: String,
        provider: AiGenerationProviderTypes,
        modelCode: String?,
    ): String =
        "AI generation $operationKind via ${provider.name}${modelCode?.let { " ($it)" } ?: ""}"

    /**
     * Both ends are inclusive, so a pricing whose effectiveTo equals now still counts. A null end
     * means no upper bound.
     */
    private fun isActive(effectiveFrom: Instant, effectiveTo: Instant?, now: Instant): Boolean =
        now >= effectiveFrom && (effectiveTo == null || now <= effectiveTo)

    private fun isActive(effectiveFrom: LocalDate?, effectiveTo: LocalDate?, now: LocalDate): Boolean =
        effectiveFrom != null && now >= effectiveFrom && (effectiveTo == null || now <= effectiveTo)

    private fun storeRequestTypeMatches(requestTypeId: Int, pricing: AiGenerationStoreCreditPricingFragment): Boolean =
        pricing.requestTypeId == requestTypeId

    private fun storeCreditPricingIsUsable(pricing: AiGenerationStoreCreditPricingFragment): Boolean = pricing.isActive

    /**
     * The pricing tiers all share this Instant-based window check.
     */
    private fun storeCreditPricingIsCurrent(now: Instant, pricing: AiGenerationStoreCreditPricingFragment): Boolean =
        isActive(pricing.effectiveFrom, pricing.effectiveTo, now)

    private fun organizationMatches(organizationId: String, pricing: AiGenerationOrganizationCreditPricingFragment): Boolean =
        pricing.organizationId == organizationId

    private fun organizationPricingIsUsable(pricing: AiGenerationOrganizationCreditPricingFragment): Boolean = pricing.isActive

    private fun organizationPricingIsCurrent(now: Instant, pricing: AiGenerationOrganizationCreditPricingFragment): Boolean =
        isActive(pricing.effectiveFrom, pricing.effectiveTo, now)

    private fun defaultPricingIsUsable(pricing: AiGenerationCreditCostDefaultFragment): Boolean = pricing.isActive

    private fun defaultPricingIsCurrent(now: Instant, pricing: AiGenerationCreditCostDefaultFragment): Boolean =
        isActive(pricing.effectiveFrom, pricing.effectiveTo, now)

    /**
     * Strings are parsed as ISO dates, and a parse failure gives null. Any other type also gives
     * null, which resolveMonthlyCreditPolicy treats as an open bound.
     */
    private fun Any?.toLocalDateOrNull(): LocalDate? = when (this) {
        is LocalDate -> this
        is String -> runCatching { LocalDate.parse(this) }.getOrNull()
        else -> null
    }

    /**
     * First and last day of the current month in the given time zone.
     */
    private fun currentMonthPeriod(timeZone: TimeZone = TimeZone.UTC): Pair<LocalDate, LocalDate> {
        // The current date is taken in the given time zone, so near midnight the month may differ
        // from UTC.
        val now = Clock.System.now().toLocalDateTime(timeZone).date
        val start = LocalDate(now.year, now.monthNumber, 1)
        // The first of the next month minus one day handles every month length. In a leap-year
        // February, for example, this gives the 29th.
        val end = start.plus(DatePeriod(months = 1)).minus(DatePeriod(days = 1))
        return start to end
    }

    // Summary of the credits charged for an AI generation.
    data class AiGenerationChargeSummary(
        val requestCostCredits: Int,
        val monthlyCreditsCharged: Int,
        val extraCreditsCharged: Int,
        val chargedPeriodStart: LocalDate,
        val chargedPeriodEnd: LocalDate,
        val monthlyChargeOperation: AiGenerationCreditOperationFragment?,
        val extraChargeOperation: AiGenerationCreditOperationFragment?,
    )

    // The configuration resolved for an AI generation request.
    data class AiGenerationRequestResolution(
        val requestTypeError: String?,
        val requestType: AiGenerationRequestTypeFragment?,
        val requestTypeModelConfigs: List<AiGenerationRequestTypeModelConfigFragment> = emptyList(),
        val requestTypeModelConfig: AiGenerationRequestTypeModelConfigFragment?,
        val requestContextConfigs: List<AiGenerationRequestContextConfigFragment> = emptyList(),
        val matchedRequestContextConfigs: List<AiGenerationRequestContextConfigFragment> = emptyList(),
        val requestContextConfig: AiGenerationRequestContextConfigFragment?,
        val effectiveInputJson: JsonElement?,
        val effectiveParametersJson: JsonElement?,
        val modelConfig: AiGenerationModelConfigFragment?,
        val rawPromptConfigs: List<AiGenerationAiPromptConfigFragment> = emptyList(),
        val promptConfigs: List<AiGenerationAiPromptConfigFragment>,
        val promptConfigId: Int?,
        val effectiveUserPrompt: String?,
    )

    /**
     * Equality compares items in order.
     */
    data class MonthlyBatchAdmission(
        val job: AiGenerationBatchJobFragment,
        val items: List<AiGenerationBatchJobItemFragment>,
    )
}
