package com.lantenix.apiclient.ai.generation

import com.lantenix.client.model.aiGeneration.AiGenerationAiRequestRefundPolicyAppliedTypes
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
import kotlinx.serialization.json.JsonElement

class AIGenerationClient {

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
		// With no charge summary or a zero request cost there is nothing to give back, so the
		// request is only marked failed with refunded=false, and no credit operation or balance
		// write is made.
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
		// The balance version moves up by one from the fetched one, e.g. 7 becomes 8; a null or
		// non-numeric version starts at 1.
		val nextBalanceVersion: Long = (originalBalance.version as? Number)?.toLong()?.plus(
			1
		) ?: 1
		val refundBalanceInput = UpdateAiGenerationCreditBalanceInput(
			patch = AiGenerationCreditBalancePatch(
				monthlyCreditsBalance = Optional.Present(originalBalance.monthlyCreditsBalance),
				extraCreditsBalance = Optional.Present(originalBalance.extraCreditsBalance),
				availableCreditsTotal = Optional.Present(originalBalance.availableCreditsTotal),
				version = Optional.Present(nextBalanceVersion),
			),
			id = originalBalance.id,
		)
		// Set only after the balance write returns a result, so the catch block rewrites the
		// balance only when this call actually changed it.
		var refundBalanceUpdated = false

		try {
			// Each bucket gets its own refund operation, and only when something was charged to
			// it. The key is built from the request id, "refund" and the bucket name, so the
			// monthly and extra refunds never share a key.
			if (chargeSummary.monthlyCreditsCharged > 0) {
				val monthlyChargeOperationFragment =
					chargeSummary.monthlyChargeOperation
				val refundOperationFragment = createCreditOperation(
					creditAccountId = creditAccount.id,
					storeId = creditAccount.storeId,
					operationKey = buildOperationKey(
						aiRequestId,
						"refund",
						"monthly",
					),
					operationType = AiGenerationCreditOperationTypes.REFUND,
					operationDirection = AiGenerationCreditOperationDirectionTypes.CREDIT,
					bucket = AiGenerationCreditOperationBucketTypes.MONTHLY,
					creditAmount = chargeSummary.monthlyCreditsCharged,
					aiRequestId = aiRequestId,
					periodKey = null,
					periodStartAt = chargeSummary.chargedPeriodStart.toString(),
					periodEndAt = chargeSummary.chargedPeriodEnd.toString(),
					reversalOfOperationId = monthlyChargeOperationFragment?.id,
					refundRequired = true,
					refundPolicyApplied = AiGenerationAiRequestRefundPolicyAppliedTypes.RESTORE_SAME_BUCKET,
					description = buildOperationDescription(
						"refund",
						provider,
						modelCode,
					),
				)
				// A null result is not recorded, so that operation is not marked failed later.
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
					operationDirection = AiGenerationCreditOperationDirectionTypes.CREDIT,
					bucket = AiGenerationCreditOperationBucketTypes.EXTRA,
					creditAmount = chargeSummary.extraCreditsCharged,
					aiRequestId = aiRequestId,
					periodKey = null,
					periodStartAt = chargeSummary.chargedPeriodStart.toString(),
					periodEndAt = chargeSummary.chargedPeriodEnd.toString(),
					reversalOfOperationId = extraChargeOperationFragment?.id,
					refundRequired = true,
					refundPolicyApplied = AiGenerationAiRequestRefundPolicyAppliedTypes.RESTORE_SAME_BUCKET,
					description = buildOperationDescription(
						"refund",
						provider,
						modelCode,
					),
				)
				refundOperationFragment?.let(refundOperations::add)
			}

			// A null result is turned into an exception so that the cleanup in the catch block
			// runs.
			updateCreditBalance(refundBalanceInput)?.let { refundBalanceUpdated = true } ?: error(
				"Credit balance ${originalBalance.id} could not be refunded.",
			)

			// If this fails, the balance has already been written, so the catch block rewrites it
			// too.
			updateAiRequest(
				UpdateAiGenerationAiRequestInput(
					patch = AiGenerationAiRequestPatch(
						status = Optional.Present(AiGenerationAiRequestStatus.REFUNDED),
						outputPayloadJson = outputPayload?.let { Optional.Present(it) }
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
				// Wrapped in runCatching so a failed balance write still lets the refund
				// operations be marked failed.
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

			// Each operation is marked failed and inactive in its own runCatching, so one failed
			// update does not skip the rest.
			refundOperations.forEach { refundOperation ->
				runCatching {
					updateCreditOperation(
						UpdateAiGenerationCreditOperationInput(
							patch = AiGenerationCreditOperationPatch(
								status = Optional.Present(AiGenerationCreditOperationStatus.FAILED),
								isActive = Optional.Present(false),
							),
							id = refundOperation.id,
						),
					)
				}
			}

			// The original exception is rethrown, so errors during cleanup never replace it.
			throw throwable
		}
	}
}
