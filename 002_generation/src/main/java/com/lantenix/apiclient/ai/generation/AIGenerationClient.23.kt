package com.lantenix.apiclient.ai.generation

import com.lantenix.client.model.aiGeneration.AiGenerationModelTypes
import com.lantenix.client.model.aiGeneration.AiGenerationProviderTypes
import com.lantenix.service.graphql.fragment.AiGenerationAiPromptConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestTypeModelConfigFragment
import com.lantenix.service.graphql.type.AiGenerationAiRequestPatch
import com.lantenix.service.graphql.type.AiGenerationAiRequestStatus
import com.lantenix.service.graphql.type.UpdateAiGenerationAiRequestInput
import com.apollographql.apollo.api.Optional
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonElement
import java.util.Locale

class AIGenerationClient {

    private fun selectRequestTypeModelConfig(
        modelConfigs: List<AiGenerationRequestTypeModelConfigFragment>
    ): AiGenerationRequestTypeModelConfigFragment? =
        selectActiveFirstOrNull(modelConfigs, requestTypeModelConfigComparator()) { it.isActive }

    private fun selectPromptConfigs(
        promptConfigs: List<AiGenerationAiPromptConfigFragment>
    ): List<AiGenerationAiPromptConfigFragment> =
        selectActiveSorted(promptConfigs, promptConfigComparator()) { it.isActive }

    /**
     * Null when no prompt config is selected.
     */
    private fun selectPrimaryPromptConfigId(promptConfigs: List<AiGenerationAiPromptConfigFragment>): Int? =
        selectPromptConfigs(promptConfigs).firstOrNull()?.id

    /**
     * Image requests need an image model; hashtag and caption requests need a non-image model.
     */
    private fun isModelTypeCompatible(requestKindName: String, modelType: AiGenerationModelTypes): Boolean =
        when (requestKindName.uppercase(Locale.ROOT)) {
            "IMAGE" -> modelType == AiGenerationModelTypes.IMAGE
            "HASHTAGS", "CAPTION" -> modelType != AiGenerationModelTypes.IMAGE
            else -> false
        }

    private suspend fun failAiRequest(
        aiRequestId: Int,
        errorMessage: String,
        outputPayload: JsonElement? = null,
        refunded: Boolean = false,
        inputTokens: Int? = null,
        outputTokens: Int? = null,
        totalTokens: Int? = null,
    ) {
        // Null arguments are sent as Absent, so those fields are left out of the patch. When
        // refunded, the status becomes REFUNDED instead of FAILED.
        updateAiRequest(
            UpdateAiGenerationAiRequestInput(
                patch = AiGenerationAiRequestPatch(
                    status = Optional.Present(
                        if (refunded) AiGenerationAiRequestStatus.REFUNDED else AiGenerationAiRequestStatus.FAILED
                    ),
                    outputJson = outputPayload?.let { Optional.Present(it) } ?: Optional.Absent,
                    errorMessage = Optional.Present(errorMessage),
                    creditsRefunded = Optional.Present(refunded),
                    inputTokens = inputTokens?.let { Optional.Present(it) } ?: Optional.Absent,
                    outputTokens = outputTokens?.let { Optional.Present(it) } ?: Optional.Absent,
                    totalTokens = totalTokens?.let { Optional.Present(it) } ?: Optional.Absent,
                    completedAt = Optional.Present(Clock.System.now()),
                    updatedAt = Optional.Present(Clock.System.now()),
                ),
                id = aiRequestId,
            )
        )
    }

    /**
     * Equal id, kind and bucket always give an equal key.
     */
    private fun buildOperationKey(aiRequestId: Int, operationKind: String, bucket: String): String =
        "ai-request:$aiRequestId:$operationKind:$bucket"

    /**
     * The period start and zone id are both in the key, so the same account and month in another
     * zone gives a different key.
     */
    private fun buildMonthlyGrantOperationKey(creditAccountId: Int, periodStart: LocalDate, timeZone: TimeZone): String =
        "monthly-credit:$creditAccountId:$periodStart:${timeZone.id}"

    /**
     * With a null modelCode, the parenthesised part is omitted.
     */
    private fun buildOperationDescription(
        operationKind: String,
        provider: AiGenerationProviderTypes,
        modelCode: String?,
    ): String =
        "AI generation $operationKind via ${provider.name}${modelCode?.let { " ($it)" } ?: ""}"

    /**
     * Both bounds are inclusive, and a null end leaves the range open.
     */
    private fun isActive(effectiveFrom: Instant, effectiveTo: Instant?, now: Instant): Boolean =
        now >= effectiveFrom && (effectiveTo == null || now <= effectiveTo)

    /**
     * A null start means never active, not always active.
     */
    private fun isActive(effectiveFrom: LocalDate?, effectiveTo: LocalDate?, now: LocalDate): Boolean =
        effectiveFrom != null && now >= effectiveFrom && (effectiveTo == null || now <= effectiveTo)

    /**
     * Strings that fail to parse and values of any other type become null instead of throwing.
     */
    private fun Any?.toLocalDateOrNull(): LocalDate? = when (this) {
        is LocalDate -> this
        is String -> runCatching { LocalDate.parse(this) }.getOrNull()
        else -> null
    }

    /**
     * First and last day of the current month in the given time zone.
     */
    private fun currentMonthPeriod(timeZone: TimeZone = TimeZone.UTC): Pair<LocalDate, LocalDate> {
        // The date is read in the given zone, so close to midnight UTC two zones can fall in
        // different months.
        val now = Clock.System.now().toLocalDateTime(timeZone).date
        val start = LocalDate(now.year, now.monthNumber, 1)
        // Adding one month to the 1st and then subtracting one day gives the month's last day,
        // whether it is the 28th, 29th, 30th or 31st.
        val end = start.plus(DatePeriod(months = 1)).minus(DatePeriod(days = 1))
        return start to end
    }
}
