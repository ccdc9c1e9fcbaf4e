package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.aiGeneration.AiGenerationGeneratedAssetTypes
import com.lantenix.client.model.aiGeneration.toGraphQl
import com.lantenix.service.graphql.GetAiGenerationGeneratedAssetByRequestAndTypeQuery
import com.lantenix.service.graphql.UpdateAiGenerationGeneratedAssetMutation
import com.lantenix.service.graphql.fragment.AiGenerationCreditAccountFragment
import com.lantenix.service.graphql.fragment.AiGenerationCreditCostDefaultFragment
import com.lantenix.service.graphql.fragment.AiGenerationGeneratedAssetFragment
import com.lantenix.service.graphql.fragment.AiGenerationOrganizationCreditPricingFragment
import com.lantenix.service.graphql.fragment.AiGenerationStoreCreditPricingFragment
import com.lantenix.service.graphql.type.UpdateAiGenerationGeneratedAssetInput
import kotlinx.datetime.Clock

class AIGenerationClient {

    /**
     * Only the first node is returned; the result is null when no asset matches the request and
     * type.
     */
    suspend fun getGeneratedAssetByRequestAndType(
        aiRequestId: Int,
        assetType: AiGenerationGeneratedAssetTypes
    ): AiGenerationGeneratedAssetFragment? = getGraphileClient()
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

    suspend fun updateGeneratedAsset(
        input: UpdateAiGenerationGeneratedAssetInput
    ): AiGenerationGeneratedAssetFragment? = getGraphileClient()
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
        // One timestamp is shared by all three tiers, so each currency check uses the same
        // instant.
        val now = Clock.System.now()
        // Ranking puts entries for the given organization first, then higher priority id, then
        // newest createdAt. With a null organizationId the first key is false for every entry, so
        // priority decides.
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

        // Any usable, current store entry wins, even when an organization entry has higher
        // priority.
        if (storePrice != null) {
            return storePrice
        }

        // Organization pricing is only consulted when an organizationId is given.
        if (organizationId != null) {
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

        // Returns null when no default is both usable and current.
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
        // Only ACTIVE accounts are reused; if several exist, the newest by createdAt is returned.
        val existing = getCreditAccountsByStoreId(storeId)
            .filter { it.status.name == "ACTIVE" }
            .sortedByDescending { it.createdAt }
            .firstOrNull()
        if (existing != null) {
            return existing
        }

        // Throws IllegalStateException when creation yields null, so callers always get an
        // account.
        return checkNotNull(createCreditAccount(storeId = storeId, organizationId = organizationId)) {
            "Credit account could not be created for store $storeId."
        }
    }
}
