package com.lantenix.apiclient.ai.generation

import com.lantenix.service.graphql.fragment.AiGenerationAiPromptConfigFragment
import com.lantenix.service.graphql.fragment.AiGenerationRequestTypeModelConfigFragment
import com.lantenix.service.graphql.type.AiGenerationAiPromptKindTypes

/** Compares request type model configs in deterministic selection order: defaults first, then by priority and id. */
public fun requestTypeModelConfigComparator(): Comparator<AiGenerationRequestTypeModelConfigFragment> =
    compareByDescending<AiGenerationRequestTypeModelConfigFragment> { config -> config.isDefault }
        .thenBy { config -> config.priority }
        .thenBy { config -> config.id }

/** Compares AI prompt configs in canonical prompt-kind and version order. */
public fun promptConfigComparator(): Comparator<AiGenerationAiPromptConfigFragment> =
    compareBy<AiGenerationAiPromptConfigFragment> { config -> promptKindOrder(config.promptKind) }
        .thenBy { config -> config.version }
        .thenBy { config -> config.id }

/** Returns the canonical prompt-kind order. */
public fun promptKindOrder(kind: AiGenerationAiPromptKindTypes): Int =
    when (kind) {
        // Lower numbers sort first, so system prompts lead and developer, instruction and user
        // scaffold prompts follow in that order; version and id only break ties within one kind.
        AiGenerationAiPromptKindTypes.SYSTEM -> 0
        AiGenerationAiPromptKindTypes.DEVELOPER -> 1
        AiGenerationAiPromptKindTypes.INSTRUCTION -> 2
        AiGenerationAiPromptKindTypes.USER_SCAFFOLD -> 3
        // UNKNOWN__ takes the last slot, so prompt kinds this client does not recognise sort after
        // every known kind instead of failing; the when stays exhaustive, so a new enum value must
        // be given a slot here.
        AiGenerationAiPromptKindTypes.UNKNOWN__ -> 4
    }

/** Filters active rows and sorts them with the given comparator. */
public inline fun <T> selectActiveSorted(
    items: List<T>,
    isActive: (T) -> Boolean,
    comparator: Comparator<T>,
): List<T> = items.filter(isActive).sortedWith(comparator)

/** Filters active rows, sorts them, and returns the first selected row when one exists. */
public inline fun <T> selectActiveFirstOrNull(
    items: List<T>,
    isActive: (T) -> Boolean,
    comparator: Comparator<T>,
): T? = selectActiveSorted(items, isActive, comparator).firstOrNull()
