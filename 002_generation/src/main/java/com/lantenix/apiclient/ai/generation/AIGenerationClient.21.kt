package com.lantenix.apiclient.ai.generation

import com.lantenix.client.model.aiGeneration.AiGenerationCreditOperationBucketTypes
import com.lantenix.client.model.aiGeneration.AiGenerationCreditOperationDirectionTypes
import com.lantenix.client.model.aiGeneration.AiGenerationCreditOperationTypes
import com.lantenix.client.model.aiGeneration.AiGenerationProviderTypes
import com.lantenix.service.graphql.fragment.AiGenerationCreditAccountFragment
import com.lantenix.service.graphql.fragment.AiGenerationCreditBalanceFragment
import com.lantenix.service.graphql.fragment.AiGenerationCreditOperationFragment
import com.lantenix.service.graphql.type.AiGenerationAiRequestPatch
import com.lantenix.service.graphql.type.AiGenerationAiRequestStatus
import com.lantenix.service.graphql.type.AiGenerationCreditBalancePatch
import com.lantenix.service.graphql.type.AiGenerationCreditOperationPatch
import com.lantenix.service.graphql.type.AiGenerationCreditOperationStatus
import com.lantenix.service.graphql.type.UpdateAiGenerationAiRequestInput
import com.lantenix.service.graphql.type.UpdateAiGenerationCreditBalanceInput
import com.lantenix.service.graphql.type.UpdateAiGenerationCreditOperationInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone

class AIGenerationClient {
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
        val (periodStart, periodEnd) = currentMonthPeriod(timeZone)
        // The monthly bucket is used first and extra only covers the rest: 10 requested against 4
        // monthly gives monthlyUsed 4 and extraUsed 6, while 3 requested gives 3 and 0.
        val monthlyUsed = minOf(totalCredits, currentBalance.monthlyCreditsBalance)
        val extraUsed = totalCredits - monthlyUsed
        val createdOperations = mutableListOf<AiGenerationCreditOperationFragment>()
        var monthlyChargeOperation: AiGenerationCreditOperationFragment? = null
        var extraChargeOperation: AiGenerationCreditOperationFragment? = null
        var balanceUpdated = false

        return try {
            // The check sits inside try, but nothing has been written yet, so on insufficient
            // credits the catch only rethrows the IllegalStateException.
            check(extraUsed <= currentBalance.extraCreditsBalance) {
                "Insufficient credits for store ${creditAccount.storeId}. Requested $totalCredits but only ${currentBalance.availableCreditsTotal} are available."
            }

            if (monthlyUsed > 0) {
                monthlyChargeOperation = createCreditOperation(
                    creditAccountId = creditAccount.id,
                    storeId = creditAccount.storeId,
                    operationKey = buildOperationKey(aiRequestId, "charge", "monthly"),
                    operationType = AiGenerationCreditOperationTypes.REQUEST_CHARGE,
                    direction = AiGenerationCreditOperationDirectionTypes.DEBIT,
                    bucketType = AiGenerationCreditOperationBucketTypes.MONTHLY,
                    credits = monthlyUsed,
                    aiRequestId = aiRequestId,
                    requestTypeId = requestTypeId,
                    effectiveDate = periodStart.toString(),
                    periodKey = periodEnd.toString(),
                    freeText = buildOperationDescription("charge", provider, modelCode),
                    isCharged = true,
                )
                // Each operation is recorded as soon as it exists so a later failure marks it
                // FAILED.
                monthlyChargeOperation?.let { createdOperations += it }
            }

            if (extraUsed > 0) {
                extraChargeOperation = createCreditOperation(
                    creditAccountId = creditAccount.id,
                    storeId = creditAccount.storeId,
                    operationKey = buildOperationKey(aiRequestId, "charge", "extra"),
                    operationType = AiGenerationCreditOperationTypes.REQUEST_CHARGE,
                    direction = AiGenerationCreditOperationDirectionTypes.DEBIT,
                    bucketType = AiGenerationCreditOperationBucketTypes.EXTRA,
                    credits = extraUsed,
                    aiRequestId = aiRequestId,
                    requestTypeId = requestTypeId,
                    effectiveDate = periodStart.toString(),
                    periodKey = periodEnd.toString(),
                    freeText = buildOperationDescription("charge", provider, modelCode),
                    isCharged = true,
                )
                extraChargeOperation?.let { createdOperations += it }
            }

            // New values are computed from the passed-in snapshot, not re-read, and version
            // becomes snapshot plus one, or 1 when the version is absent or not a number.
            updateCreditBalance(
                UpdateAiGenerationCreditBalanceInput(
                    id = currentBalance.id,
                    changes = AiGenerationCreditBalancePatch(
                        monthlyCreditsBalance = Optional.present(currentBalance.monthlyCreditsBalance - monthlyUsed),
                        extraCreditsBalance = Optional.present(currentBalance.extraCreditsBalance - extraUsed),
                        availableCreditsTotal = Optional.present(currentBalance.availableCreditsTotal - totalCredits),
                        version = Optional.present((currentBalance.version as? Number)?.toLong()?.plus(1L) ?: 1L),
                    ),
                ),
            ) ?: error("Credit balance could not be updated for account ${creditAccount.id}.")
            // Set only after the update returned non-null, so the catch restores the balance only
            // when this call actually changed it.
            balanceUpdated = true

            // If this update returns null, the error below reaches the catch, which restores the
            // balance and fails both charge operations.
            updateAiRequest(
                UpdateAiGenerationAiRequestInput(
                    id = aiRequestId,
                    changes = AiGenerationAiRequestPatch(
                        status = Optional.present(AiGenerationAiRequestStatus.PROCESSING),
                        creditsCharged = Optional.present(true),
                        creditsUsedMonthly = Optional.present(monthlyUsed),
                        creditsUsedExtra = Optional.present(extraUsed),
                        totalCreditsUsed = Optional.present(totalCredits),
                        periodStart = Optional.present(periodStart.toString()),
                        periodEnd = Optional.present(periodEnd.toString()),
                        processingStartedAt = Optional.present(Clock.System.now()),
                    ),
                ),
            ) ?: error("AI request $aiRequestId could not be marked as processing.")

            // A charge operation is null when its bucket contributed no credits.
            AiGenerationChargeSummary(
                chargedCredits = totalCredits,
                monthlyCreditsUsed = monthlyUsed,
                extraCreditsUsed = extraUsed,
                periodStart = periodStart,
                periodEnd = periodEnd,
                monthlyChargeOperation = monthlyChargeOperation,
                extraChargeOperation = extraChargeOperation,
            )
        } catch (error: Exception) {
            // The restore writes back the original snapshot values rather than adding the credits
            // back, and its version is again the snapshot version plus one, the same value the
            // charge wrote.
            if (balanceUpdated) {
                // Wrapped so a failed restore cannot replace the original error, which is rethrown
                // below.
                runCatching {
                    updateCreditBalance(
                        UpdateAiGenerationCreditBalanceInput(
                            id = currentBalance.id,
                            changes = AiGenerationCreditBalancePatch(
                                monthlyCreditsBalance = Optional.present(currentBalance.monthlyCreditsBalance),
                                extraCreditsBalance = Optional.present(currentBalance.extraCreditsBalance),
                                availableCreditsTotal = Optional.present(currentBalance.availableCreditsTotal),
                                version = Optional.present((currentBalance.version as? Number)?.toLong()?.plus(1L) ?: 1L),
                            ),
                        ),
                    )
                }
            }

            // Each operation is failed in its own runCatching, so one failed update does not stop
            // the others.
            createdOperations.forEach { operation ->
                runCatching {
                    updateCreditOperation(
                        UpdateAiGenerationCreditOperationInput(
                            id = operation.id,
                            changes = AiGenerationCreditOperationPatch(
                                status = Optional.present(AiGenerationCreditOperationStatus.FAILED),
                                isCharged = Optional.present(false),
                            ),
                        ),
                    )
                }
            }
            // The caller always sees the original failure, never a rollback error.
            throw error
        }
    }

}
