package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.service.graphql.CreateAiGenerationCreditBalanceMutation
import com.lantenix.service.graphql.GetAiGenerationCreditBalanceByIdQuery
import com.lantenix.service.graphql.GetAiGenerationCreditBalancesByCreditAccountIdQuery
import com.lantenix.service.graphql.GetAiGenerationCreditOperationsByOperationKeyQuery
import com.lantenix.service.graphql.GetAiGenerationOrganizationCreditPricingByIdQuery
import com.lantenix.service.graphql.UpdateAiGenerationCreditBalanceMutation
import com.lantenix.service.graphql.fragment.AiGenerationCreditBalanceFragment
import com.lantenix.service.graphql.fragment.AiGenerationCreditOperationFragment
import com.lantenix.service.graphql.fragment.AiGenerationOrganizationCreditPricingFragment
import com.lantenix.service.graphql.type.UpdateAiGenerationCreditBalanceInput

/**
 * Suspend calls that read and write AI generation credit balances, credit
 * operations and organization credit pricing through the GraphQL client.
 */
class AIGenerationClient {

    /**
     * Null when the response holds no balance for this id.
     */
    suspend fun getCreditBalanceById(id: Int): AiGenerationCreditBalanceFragment? =
        getGraphileClient()
            .query(GetAiGenerationCreditBalanceByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationCreditBalance
            ?.aiGenerationCreditBalanceFragment

    /**
     * A missing connection or nodes list becomes an empty list, so callers never receive null
     * here.
     */
    suspend fun getCreditBalancesByCreditAccountId(creditAccountId: Int): List<AiGenerationCreditBalanceFragment> =
        getGraphileClient()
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
        // A store with no credit account returns null before any balance query is made.
        val creditAccount = getCreditAccountByStoreId(storeId)
            ?: return null

        // Balances are ordered by id only, not by any date or amount field, so ids 3, 7 and 5
        // yield 7. An account with no balances yields null.
        return getCreditBalancesByCreditAccountId(creditAccount.id)
            .sortedByDescending { it.id }
            .firstOrNull()
    }

    /**
     * Every operation matching the key is returned, and a missing connection gives an empty list.
     */
    suspend fun getCreditOperationsByOperationKey(operationKey: String): List<AiGenerationCreditOperationFragment> =
        getGraphileClient()
            .query(GetAiGenerationCreditOperationsByOperationKeyQuery(operationKey))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationCreditOperations
            ?.nodes
            ?.map { it.aiGenerationCreditOperationFragment }
            ?: emptyList()

    /**
     * Null when the mutation payload carries no balance.
     */
    suspend fun createCreditBalance(creditAccountId: Int): AiGenerationCreditBalanceFragment? =
        getGraphileClient()
            .mutation(CreateAiGenerationCreditBalanceMutation(creditAccountId))
            .lanteNixExecute()
            .lanteNixData()
            .createAiGenerationCreditBalance
            ?.aiGenerationCreditBalance
            ?.aiGenerationCreditBalanceFragment

    /**
     * Follows the same null rule as createCreditBalance. The input is passed to the mutation as
     * given.
     */
    suspend fun updateCreditBalance(input: UpdateAiGenerationCreditBalanceInput): AiGenerationCreditBalanceFragment? =
        getGraphileClient()
            .mutation(UpdateAiGenerationCreditBalanceMutation(input))
            .lanteNixExecute()
            .lanteNixData()
            .updateAiGenerationCreditBalance
            ?.aiGenerationCreditBalance
            ?.aiGenerationCreditBalanceFragment

    suspend fun getOrganizationCreditPricingById(id: Int): AiGenerationOrganizationCreditPricingFragment? =
        getGraphileClient()
            .query(GetAiGenerationOrganizationCreditPricingByIdQuery(id))
            .lanteNixExecute()
            .lanteNixData()
            .aiGenerationOrganizationCreditPricing
            ?.aiGenerationOrganizationCreditPricingFragment
}
