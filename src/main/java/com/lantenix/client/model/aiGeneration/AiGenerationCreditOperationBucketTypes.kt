/*
 * Defines the balance bucket enum and converts it by name to its GraphQL counterpart.
 */
package com.lantenix.client.model.aiGeneration

import com.lantenix.service.graphql.type.AiGenerationCreditOperationBucketTypes as GraphQlAiGenerationCreditOperationBucketTypes

/** The balance bucket an operation moves. */
enum class AiGenerationCreditOperationBucketTypes { MONTHLY, EXTRA }

/**
 * MONTHLY stays "MONTHLY" after uppercase(); valueOf throws IllegalArgumentException for a name
 * absent from the GraphQL enum.
 */
fun AiGenerationCreditOperationBucketTypes.toGraphQl(): GraphQlAiGenerationCreditOperationBucketTypes = GraphQlAiGenerationCreditOperationBucketTypes.valueOf(name.uppercase())
