/*
 * Defines the model output enum with conversions in both directions, both matching by constant
 * name.
 */
package com.lantenix.client.model.aiGeneration

import com.lantenix.service.graphql.type.AiGenerationModelTypes as GraphQlAiGenerationModelTypes

/** What a model generates. */
enum class AiGenerationModelTypes { TEXT, IMAGE }

fun AiGenerationModelTypes.toGraphQl(): GraphQlAiGenerationModelTypes = GraphQlAiGenerationModelTypes.valueOf(name.uppercase())

/**
 * Uses name without uppercasing; a GraphQL constant with no client counterpart makes valueOf
 * throw.
 */
fun GraphQlAiGenerationModelTypes.toClientSide(): AiGenerationModelTypes = AiGenerationModelTypes.valueOf(name)
