package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.CreateAiGenerationOrganizationCreditPricingMutation
import com.lantenix.service.graphql.GetAiGenerationOrganizationCreditPricingsByOrganizationIdQuery
import com.lantenix.service.graphql.GetAiGenerationOrganizationCreditPricingsByRequestTypeIdQuery
import com.lantenix.service.graphql.GetAiGenerationStoreCreditPricingByIdQuery
import com.lantenix.service.graphql.GetAiGenerationStoreCreditPricingsByStoreIdQuery
import com.lantenix.service.graphql.UpdateAiGenerationOrganizationCreditPricingMutation
import com.lantenix.service.graphql.fragment.AiGenerationOrganizationCreditPricingFragment
import com.lantenix.service.graphql.fragment.AiGenerationStoreCreditPricingFragment
import com.lantenix.service.graphql.type.UpdateAiGenerationOrganizationCreditPricingInput
import kotlinx.datetime.Instant

class AIGenerationClient {

    
    suspend fun getOrganizationCreditPricingsByOrganizationId(organizationId: String): List<AiGenerationOrganizationCreditPricingFragment> {
        val response = getGraphileClient()
            .query(GetAiGenerationOrganizationCreditPricingsByOrganizationIdQuery(organizationId))
            .lanteNixExecute()
        // A null connection or null nodes becomes an empty list, so callers cannot tell a missing
        // result from an organization with no pricings.
        return response.lanteNixData().aiGenerationOrganizationCreditPricings?.nodes
            ?.map { it.aiGenerationOrganizationCreditPricingFragment }
            ?: emptyList()
    }
    
    suspend fun getOrganizationCreditPricingsByRequestTypeId(requestTypeId: Int): List<AiGenerationOrganizationCreditPricingFragment> {
        val response = getGraphileClient()
            .query(GetAiGenerationOrganizationCreditPricingsByRequestTypeIdQuery(requestTypeId))
            .lanteNixExecute()
        // As with the organization lookup, null nodes collapse to an empty list.
        return response.lanteNixData().aiGenerationOrganizationCreditPricings?.nodes
            ?.map { it.aiGenerationOrganizationCreditPricingFragment }
            ?: emptyList()
    }
    
    /**
     * effectiveTo defaults to null and is passed to the mutation unchanged; no start time is sent
     * from here.
     */
    suspend fun createOrganizationCreditPricing(
        organizationId: String,
        requestTypeId: Int,
        costCredits: Int,
        effectiveTo: Instant? = null
    ): AiGenerationOrganizationCreditPricingFragment? {
        val response = getGraphileClient()
            .mutation(
                CreateAiGenerationOrganizationCreditPricingMutation(
                    organizationId = organizationId,
                    requestTypeId = requestTypeId,
                    costCredits = costCredits,
                    effectiveTo =  effectiveTo
                )
            )
            .lanteNixExecute()
        // Null if the mutation payload or its nested pricing record is null; a non-null result is
        // always the created row's fragment.
        return response.lanteNixData()
            .createAiGenerationOrganizationCreditPricing?.aiGenerationOrganizationCreditPricing?.aiGenerationOrganizationCreditPricingFragment
    }
    
    suspend fun updateOrganizationCreditPricing(input: UpdateAiGenerationOrganizationCreditPricingInput): AiGenerationOrganizationCreditPricingFragment? {
        val response = getGraphileClient()
            .mutation(UpdateAiGenerationOrganizationCreditPricingMutation(input))
            .lanteNixExecute()
        // Same null chain as creation: a null payload or record returns null.
        return response.lanteNixData()
            .updateAiGenerationOrganizationCreditPricing?.aiGenerationOrganizationCreditPricing?.aiGenerationOrganizationCreditPricingFragment
    }
    
    suspend fun getStoreCreditPricingById(id: Int): AiGenerationStoreCreditPricingFragment? {
        val response = getGraphileClient()
            .query(GetAiGenerationStoreCreditPricingByIdQuery(id))
            .lanteNixExecute()
        // Null when the store pricing field is absent, so an unknown id yields null rather than an
        // empty value.
        return response.lanteNixData().aiGenerationStoreCreditPricing?.aiGenerationStoreCreditPricingFragment
    }
    
    suspend fun getStoreCreditPricingsByStoreId(storeId: String): List<AiGenerationStoreCreditPricingFragment> {
        val response = getGraphileClient()
            .query(GetAiGenerationStoreCreditPricingsByStoreIdQuery(storeId))
            .lanteNixExecute()
        // Null connection or nodes gives an empty list, not null.
        return response.lanteNixData().aiGenerationStoreCreditPricings?.nodes
            ?.map { it.aiGenerationStoreCreditPricingFragment }
            ?: emptyList()
    }
    
}
