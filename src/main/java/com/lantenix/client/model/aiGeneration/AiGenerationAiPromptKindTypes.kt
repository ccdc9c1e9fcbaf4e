package com.lantenix.client.model.aiGeneration

import com.lantenix.service.graphql.type.AiGenerationAiPromptKindTypes as GraphQlAiGenerationAiPromptKindTypes

/** The role of a prompt config in a request. */
enum class AiGenerationAiPromptKindTypes { SYSTEM, DEVELOPER, INSTRUCTION, USER_SCAFFOLD }

fun AiGenerationAiPromptKindTypes.toGraphQl(): GraphQlAiGenerationAiPromptKindTypes = GraphQlAiGenerationAiPromptKindTypes.valueOf(name.uppercase())
