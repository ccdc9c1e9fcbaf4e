/*
 * Defines the model provider enum and converts it by name to the GraphQL enum.
 */
package com.lantenix.client.model.aiGeneration

import com.lantenix.service.graphql.type.AiGenerationProviderTypes as GraphQlAiGenerationProviderTypes

/** The provider that runs a model. */
enum class AiGenerationProviderTypes { OPENAI, GOOGLE }

/**
 * OPENAI maps to "OPENAI"; valueOf throws for a name the GraphQL enum lacks.
 */
fun AiGenerationProviderTypes.toGraphQl(): GraphQlAiGenerationProviderTypes = GraphQlAiGenerationProviderTypes.valueOf(name.uppercase())
