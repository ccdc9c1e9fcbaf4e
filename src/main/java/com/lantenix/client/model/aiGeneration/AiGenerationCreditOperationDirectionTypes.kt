/*
 * Defines the credit or debit direction enum and converts it by name to the GraphQL enum.
 */
package com.lantenix.client.model.aiGeneration

import com.lantenix.service.graphql.type.AiGenerationCreditOperationDirectionTypes as GraphQlAiGenerationCreditOperationDirectionTypes

/** Whether an operation adds credits or takes them. */
enum class AiGenerationCreditOperationDirectionTypes { CREDIT, DEBIT }

/**
 * The names are already upper case, so uppercase() changes nothing; valueOf throws when the
 * GraphQL enum lacks the name.
 */
fun AiGenerationCreditOperationDirectionTypes.toGraphQl(): GraphQlAiGenerationCreditOperationDirectionTypes = GraphQlAiGenerationCreditOperationDirectionTypes.valueOf(name.uppercase())
