package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.CreateAiGenerationStoreCreditPricingMutation
import com.lantenix.service.graphql.CreateAiGenerationStoreMonthlyCreditPolicyMutation
import com.lantenix.service.graphql.GetAiGenerationStoreCreditPricingsByRequestTypeIdQuery
import com.lantenix.service.graphql.GetAiGenerationStoreMonthlyCreditPoliciesByStoreIdQuery
import com.lantenix.service.graphql.GetAiGenerationStoreMonthlyCreditPolicyByIdQuery
import com.lantenix.service.graphql.UpdateAiGenerationStoreCreditPricingMutation
import com.lantenix.service.graphql.fragment.AiGenerationStoreCreditPricingFragment
import com.lantenix.service.graphql.fragment.AiGenerationStoreMonthlyCreditPolicyFragment
import com.lantenix.service.graphql.type.UpdateAiGenerationStoreCreditPricingInput
import kotlinx.datetime.Instant

/**
 * Holds no state of its own; every method builds a new request and sends it through
 * getGraphileClient().
 */
class AIGenerationClient {

    suspend fun getStoreCreditPricingsByRequestTypeId(requestTypeId: Int): List<AiGenerationStoreCreditPricingFragment> {
        val response = this.getGraphileClient().query(
            GetAiGenerationStoreCreditPricingsByRequestTypeIdQuery(requestTypeId)
        ).lanteNixExecute()
        // A missing connection or missing nodes gives an empty list, so callers cannot tell "no
        // pricings" apart from an absent result.
        return response.lanteNixData().aiGenerationStoreCreditPricings?.nodes?.map { it.aiGenerationStoreCreditPricingFragment } ?: emptyList()
    }

    suspend fun createStoreCreditPricing(
        organizationId: String? = null,
        storeId: String,
        requestTypeId: Int,
        costCredits: Int,
        effectiveTo: Instant? = null,
    ): AiGenerationStoreCreditPricingFragment? {
        val response = this.getGraphileClient().mutation(
            CreateAiGenerationStoreCreditPricingMutation(
                organizationId,
                storeId,
                requestTypeId,
                costCredits,
                effectiveTo,
            )
        ).lanteNixExecute()
        // Returns null when the payload or its pricing record is absent, rather than failing.
        return response.lanteNixData().createAiGenerationStoreCreditPricing?.aiGenerationStoreCreditPricing
            ?.aiGenerationStoreCreditPricingFragment
    }

    suspend fun updateStoreCreditPricing(input: UpdateAiGenerationStoreCreditPricingInput): AiGenerationStoreCreditPricingFragment? {
        val response = this.getGraphileClient().mutation(UpdateAiGenerationStoreCreditPricingMutation(input)).lanteNixExecute()
        return response.lanteNixData().updateAiGenerationStoreCreditPricing?.aiGenerationStoreCreditPricing?.aiGenerationStoreCreditPricingFragment
    }

    // Store monthly AI credit policy APIs.
    suspend fun getStoreMonthlyCreditPolicyById(id: Int): AiGenerationStoreMonthlyCreditPolicyFragment? {
        val response = this.getGraphileClient().query(GetAiGenerationStoreMonthlyCreditPolicyByIdQuery(id)).lanteNixExecute()
        // Null when no policy comes back for this id.
        return response.lanteNixData().aiGenerationStoreMonthlyCreditPolicy?.aiGenerationStoreMonthlyCreditPolicyFragment
    }

    suspend fun getStoreMonthlyCreditPoliciesByStoreId(storeId: String): List<AiGenerationStoreMonthlyCreditPolicyFragment> {
        val response = this.getGraphileClient().query(GetAiGenerationStoreMonthlyCreditPoliciesByStoreIdQuery(storeId)).lanteNixExecute()
        // A missing connection or missing nodes gives an empty list, never null.
        return response.lanteNixData().aiGenerationStoreMonthlyCreditPolicies?.nodes?.map { it.aiGenerationStoreMonthlyCreditPolicyFragment } ?: emptyList()
    }

    suspend fun createStoreMonthlyCreditPolicy(
        storeId: String,
        monthlyCredits: Int,
        effectiveFrom: Instant,
        effectiveTo: Instant? = null,
    ): AiGenerationStoreMonthlyCreditPolicyFragment? {
        val response = this.getGraphileClient().mutation(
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

}
