package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.aiGeneration.AiGenerationCreditAccountStatus
import com.lantenix.client.model.aiGeneration.toGraphQl
import com.lantenix.service.graphql.CreateAiGenerationCreditAccountMutation
import com.lantenix.service.graphql.GetAiGenerationCreditAccountByIdQuery
import com.lantenix.service.graphql.GetAiGenerationCreditAccountsByStatusQuery
import com.lantenix.service.graphql.GetAiGenerationCreditAccountsByStoreIdQuery
import com.lantenix.service.graphql.UpdateAiGenerationCreditAccountMutation
import com.lantenix.service.graphql.UpdateAiGenerationCreditCostDefaultMutation
import com.lantenix.service.graphql.fragment.AiGenerationCreditAccountFragment
import com.lantenix.service.graphql.fragment.AiGenerationCreditCostDefaultFragment
import com.lantenix.service.graphql.type.UpdateAiGenerationCreditAccountInput
import com.lantenix.service.graphql.type.UpdateAiGenerationCreditCostDefaultInput

@Suppress("unused")
class AIGenerationClient {
    // ── Credit Cost Default ──

    suspend fun updateCreditCostDefault(input: UpdateAiGenerationCreditCostDefaultInput): AiGenerationCreditCostDefaultFragment? {
        val call = getGraphileClient().mutation(UpdateAiGenerationCreditCostDefaultMutation(input))
        // Any null link in the payload path returns null instead of throwing.
        return call.lanteNixExecute().lanteNixData().updateAiGenerationCreditCostDefault?.aiGenerationCreditCostDefault?.aiGenerationCreditCostDefaultFragment
    }

    // ── Credit Accounts ──

    suspend fun getCreditAccountById(id: Int): AiGenerationCreditAccountFragment? {
        val call = getGraphileClient().query(GetAiGenerationCreditAccountByIdQuery(id))
        return call.lanteNixExecute().lanteNixData().aiGenerationCreditAccount?.aiGenerationCreditAccountFragment
    }

    suspend fun getCreditAccountsByStoreId(storeId: String): List<AiGenerationCreditAccountFragment> {
        val call = getGraphileClient().query(GetAiGenerationCreditAccountsByStoreIdQuery(storeId))
        // A missing connection or node list becomes an empty list, so callers see "no data" and
        // "no accounts" the same way.
        return call.lanteNixExecute().lanteNixData().aiGenerationCreditAccounts?.nodes?.map { it.aiGenerationCreditAccountFragment } ?: emptyList()
    }

    // Picks the store's preferred credit account, active accounts first.
    suspend fun getCreditAccountByStoreId(storeId: String): AiGenerationCreditAccountFragment? {
        // Booleans sort false before true, so sorting descending puts Active accounts first. The
        // sort is stable, so the query's order decides within each group. With no accounts this
        // returns null, and with none Active it still returns a non-active account.
        return getCreditAccountsByStoreId(storeId)
            .sortedByDescending { it.status == AiGenerationCreditAccountStatus.Active.toGraphQl() }
            .firstOrNull()
    }

    suspend fun getCreditAccountsByStatus(status: AiGenerationCreditAccountStatus): List<AiGenerationCreditAccountFragment> {
        val call = getGraphileClient().query(GetAiGenerationCreditAccountsByStatusQuery(status.toGraphQl()))
        // As with the store query, a missing result yields an empty list, not null.
        return call.lanteNixExecute().lanteNixData().aiGenerationCreditAccounts?.nodes?.map { it.aiGenerationCreditAccountFragment } ?: emptyList()
    }

    suspend fun createCreditAccount(
        storeId: String,
        organizationId: String? = null,
        timezone: String = "UTC",
    ): AiGenerationCreditAccountFragment? {
        // Omitted arguments are sent as a null organizationId and the "UTC" timezone.
        val call = getGraphileClient().mutation(CreateAiGenerationCreditAccountMutation(storeId, organizationId, timezone))
        return call.lanteNixExecute().lanteNixData().createAiGenerationCreditAccount?.aiGenerationCreditAccount?.aiGenerationCreditAccountFragment
    }

    suspend fun updateCreditAccount(input: UpdateAiGenerationCreditAccountInput): AiGenerationCreditAccountFragment? {
        val call = getGraphileClient().mutation(UpdateAiGenerationCreditAccountMutation(input))
        return call.lanteNixExecute().lanteNixData().updateAiGenerationCreditAccount?.aiGenerationCreditAccount?.aiGenerationCreditAccountFragment
    }

}
