package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.aiGeneration.AiGenerationGeneratedAssetTypes
import com.lantenix.client.model.aiGeneration.AiGenerationRequestTypeCategories
import com.lantenix.client.model.aiGeneration.toGraphQl
import com.lantenix.service.graphql.CreateAiGenerationRequestTypeMutation
import com.lantenix.service.graphql.GetAiGenerationRequestContextConfigsByRequestTypeIdQuery
import com.lantenix.service.graphql.GetAiGenerationRequestTypesByCategoryQuery
import com.lantenix.service.graphql.GetAiGenerationRequestTypesByCodeQuery
import com.lantenix.service.graphql.fragment.AiGenerationRequestContextConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestTypeFragment
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class AIGenerationClient {

    suspend fun getRequestContextConfigsByRequestTypeId(requestTypeId: Int): List<AiGenerationRequestContextConfigFragment> {
        val response = getGraphileClient().query(
            GetAiGenerationRequestContextConfigsByRequestTypeIdQuery(requestTypeId),
        ).lanteNixExecute()
            .lanteNixData()

        // A missing connection or node list gives an empty list rather than null.
        return response.aiGenerationRequestContextConfigs
            ?.nodes
            ?.map { it.aiGenerationRequestContextConfigFragment }
            .orEmpty()
    }

    /**
     * Keeps only active configs that fit the request, ordered from least to most specific. A
     * config field left null acts as a wildcard. When the request leaves a field null, only
     * wildcard configs for that field pass.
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
                // With a module given, both module-agnostic configs and configs for that exact
                // module match.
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

                moduleMatches && organizationMatches && storeMatches
            }
            // Ascending specificity: the most specific config comes last.
            .sortedWith(
                compareBy<AiGenerationRequestContextConfigFragment> {
                    // Configs with equal scores keep a stable order through the createdAt,
                    // updatedAt and id tie-breakers.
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
        // Weights are distinct powers of two, so any store match outranks organization plus
        // module. For example, store alone scores 4 and organization plus module scores 3. The
        // maximum is 7.
        var score = 0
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
     * Folds in list order, so configs later in the list override earlier ones. Configs whose
     * selector yields null are skipped, and an empty list yields null.
     */
    private fun mergeContextJson(
        configs: List<AiGenerationRequestContextConfigFragment>,
        selector: (AiGenerationRequestContextConfigFragment) -> JsonElement?,
    ): JsonElement? =
        configs.fold(initial = null as JsonElement?) { merged, config ->
            val next = selector(config) ?: return@fold merged
            mergeJsonElements(merged, next)
        }

    private fun mergeJsonElements(base: JsonElement?, overlay: JsonElement): JsonElement =
        when {
            base == null -> overlay
            // Only two objects are merged. An array or primitive overlay replaces the base as a
            // whole.
            base is JsonObject && overlay is JsonObject -> mergeJsonObjects(base, overlay)
            else -> overlay
        }

    /**
     * Deep merge where the overlay wins. For example, {a:{x:1,y:2}} merged with {a:{y:3}} gives
     * {a:{x:1,y:3}}.
     */
    private fun mergeJsonObjects(base: JsonObject, overlay: JsonObject): JsonObject =
        JsonObject(
            buildMap<String, JsonElement> {
                // Base keys are copied first so keys absent from the overlay survive.
                base.forEach { (key, value) ->
                    put(key, value)
                }
                overlay.forEach { (key, overlayValue) ->
                    val baseValue = base[key]
                    put(
                        key,
                        if (baseValue is JsonObject && overlayValue is JsonObject) {
                            mergeJsonObjects(baseValue, overlayValue)
                        } else {
                            overlayValue
                        },
                    )
                }
            },
        )

    suspend fun getRequestTypesByCode(code: String): List<AiGenerationRequestTypeFragment> {
        val response = getGraphileClient().query(
            GetAiGenerationRequestTypesByCodeQuery(code),
        ).lanteNixExecute()
            .lanteNixData()

        return response.aiGenerationRequestTypes
            ?.nodes
            ?.map { it.aiGenerationRequestTypeFragment }
            .orEmpty()
    }

    suspend fun getRequestTypesByCategory(category: AiGenerationRequestTypeCategories): List<AiGenerationRequestTypeFragment> {
        val response = getGraphileClient().query(
            GetAiGenerationRequestTypesByCategoryQuery(category.toGraphQl()),
        ).lanteNixExecute()
            .lanteNixData()

        return response.aiGenerationRequestTypes
            ?.nodes
            ?.map { it.aiGenerationRequestTypeFragment }
            .orEmpty()
    }

    suspend fun createRequestType(
        code: String,
        name: String,
        description: String?,
        category: AiGenerationRequestTypeCategories?,
        kind: AiGenerationGeneratedAssetTypes?,
        isBatchEnabled: Boolean?,
    ): AiGenerationRequestTypeFragment? {
        val response = getGraphileClient().mutation(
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

        // Returns null when the mutation payload carries no request type.
        return response.createAiGenerationRequestType
            ?.aiGenerationRequestType
            ?.aiGenerationRequestTypeFragment
    }

}
