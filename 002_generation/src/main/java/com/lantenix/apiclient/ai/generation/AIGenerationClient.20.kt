package com.lantenix.apiclient.ai.generation

import com.lantenix.service.graphql.fragment.AiGenerationCreditBalanceFragment
import com.lantenix.service.graphql.fragment.AiGenerationStoreMonthlyCreditPolicyFragment
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

// This file shows part of the class AIGenerationClient. This part handles ensuring a credit
// balance exists for an account and resolving the monthly credit policy of a store.
// Members used here and declared in other parts:
//   suspend fun getCreditBalancesByCreditAccountId(creditAccountId: Int): List<AiGenerationCreditBalanceFragment>
//   suspend fun createCreditBalance(creditAccountId: Int): AiGenerationCreditBalanceFragment?
//   suspend fun getStoreMonthlyCreditPoliciesByStoreId(storeId: String): List<AiGenerationStoreMonthlyCreditPolicyFragment>
//   private fun Any?.toLocalDateOrNull(): LocalDate?
class AIGenerationClient {
    suspend fun ensureCreditBalance(creditAccountId: Int): AiGenerationCreditBalanceFragment {
        // When several balances exist, the highest id is returned.
        val balances = getCreditBalancesByCreditAccountId(creditAccountId)
            .sortedByDescending { it.id }

        balances.firstOrNull()?.let { return it }

        // A null result throws IllegalStateException.
        return createCreditBalance(creditAccountId)
            ?: error("Credit balance could not be created for account $creditAccountId.")
    }

    suspend fun resolveMonthlyCreditPolicy(
        storeId: String,
        timeZone: TimeZone = TimeZone.UTC,
    ): AiGenerationStoreMonthlyCreditPolicyFragment? {
        // "Today" depends on timeZone. With the UTC default, policy boundaries switch at UTC
        // midnight.
        val now = Clock.System.now().toLocalDateTime(timeZone).date
        // Newest effectiveFrom wins. A missing start date sorts as 1970-01-01, so open-start
        // policies rank below dated ones. Ties go to the higher valuationType.
        val policies = getStoreMonthlyCreditPoliciesByStoreId(storeId)
            .asSequence()
            .filter { it.isActive }
            .filter { policy ->
                val effectiveFrom = policy.effectiveFrom.toLocalDateOrNull()
                // A null bound is open-ended, and both bounds are inclusive, so a policy ending
                // today still applies.
                val effectiveUntil = policy.effectiveUntil.toLocalDateOrNull()
                (effectiveFrom == null || effectiveFrom <= now) &&
                    (effectiveUntil == null || now <= effectiveUntil)
            }
            .sortedWith(
                compareByDescending<AiGenerationStoreMonthlyCreditPolicyFragment> { it.effectiveFrom.toLocalDateOrNull() ?: LocalDate(1970, 1, 1) }
                    .thenByDescending { it.valuationType },
            )

        return policies.firstOrNull()
    }

}
