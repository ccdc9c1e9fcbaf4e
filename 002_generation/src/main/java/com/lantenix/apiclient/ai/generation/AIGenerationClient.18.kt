package com.lantenix.apiclient.ai.generation

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.aiGeneration.AiGenerationCreditOperationBucketTypes
import com.lantenix.client.model.aiGeneration.AiGenerationCreditOperationDirectionTypes
import com.lantenix.client.model.aiGeneration.AiGenerationCreditOperationTypes
import com.lantenix.client.model.aiGeneration.AiGenerationGeneratedAssetTypes
import com.lantenix.client.model.aiGeneration.toGraphQl
import com.lantenix.service.graphql.CreateAiGenerationCreditOperationMutation
import com.lantenix.service.graphql.CreateAiGenerationGeneratedAssetMutation
import com.lantenix.service.graphql.UpdateAiGenerationCreditOperationMutation
import com.lantenix.service.graphql.fragment.AiGenerationCreditAccountFragment
import com.lantenix.service.graphql.fragment.AiGenerationCreditOperationFragment
import com.lantenix.service.graphql.fragment.AiGenerationGeneratedAssetFragment
import com.lantenix.service.graphql.type.AiGenerationCreditBalancePatch
import com.lantenix.service.graphql.type.UpdateAiGenerationCreditBalanceInput
import com.lantenix.service.graphql.type.UpdateAiGenerationCreditOperationInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.JsonElement

class AIGenerationClient {

    // MARK: - Monthly Grant
    suspend fun grantMonthlyCredits(
        creditAccount: AiGenerationCreditAccountFragment,
        monthlyCredits: Int,
        timeZone: TimeZone,
    ): Boolean {
        val balance = ensureCreditBalance(creditAccount.id)
        val period = currentMonthPeriod(timeZone)
        // The key is built from the account and the start of the current month in the given time
        // zone, so one key covers the whole period.
        val operationKey = buildMonthlyGrantOperationKey(
            creditAccountId = creditAccount.id,
            periodStart = period.first,
            timeZone = timeZone
        )
        // A grant already recorded under this key for the period is not repeated.
        val existing = getCreditOperationsByOperationKey(operationKey)
        // A false result means nothing was written, neither the operation nor the balance. A true
        // result means both were written.
        if (existing.isNotEmpty()) {
            return false
        }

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
        // This throws before the balance is touched when the response carries no created
        // operation.
        if (createdOperation?.aiGenerationCreditOperationFragment == null) {
            throw IllegalStateException(
                "Monthly credit operation could not be created for account ${creditAccount.id}."
            )
        }

        // The version written back is the stored version plus one. A missing or non-numeric
        // version counts as 0, so that write sends 1.
        val currentVersion = balance.version as? Number
        // availableCreditBalance is the new monthly grant plus the carried-over extra credits, so
        // any monthly credits left from the previous period are replaced, not added. For example,
        // monthlyCredits 500 and extraCreditsBalance 120 give an available balance of 620.
        val updatedBalance = updateCreditBalance(
            UpdateAiGenerationCreditBalanceInput(
                id = balance.id,
                patch = AiGenerationCreditBalancePatch(
                    monthlyCreditBaseline = Optional.present(monthlyCredits),
                    extraCreditBalance = Optional.present(balance.extraCreditsBalance),
                    availableCreditBalance = Optional.present(monthlyCredits + balance.extraCreditsBalance),
                    version = Optional.present((currentVersion?.toLong() ?: 0L) + 1L)
                )
            )
        )

        if (updatedBalance == null) {
            throw IllegalStateException(
                "Credit balance could not be updated for account ${creditAccount.id}."
            )
        }

        return true
    }

    /**
     * Returns null when the response holds no updated operation.
     */
    suspend fun updateCreditOperation(input: UpdateAiGenerationCreditOperationInput): AiGenerationCreditOperationFragment? {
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
        // Only storeId and assetType are required. Every other field is sent as given, including
        // null.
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
        // Returns null when the response holds no created asset.
        return assetResponse.lanteNixData().createAiGenerationGeneratedAsset
            ?.aiGenerationGeneratedAsset
            ?.aiGenerationGeneratedAssetFragment
    }

}
