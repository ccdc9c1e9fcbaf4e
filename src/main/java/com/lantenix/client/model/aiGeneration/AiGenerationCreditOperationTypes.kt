/*
 * Defines why credits moved and converts each reason by name to the GraphQL enum.
 */
package com.lantenix.client.model.aiGeneration

import com.lantenix.service.graphql.type.AiGenerationCreditOperationTypes as GraphQlAiGenerationCreditOperationTypes

/** Why credits moved. */
enum class AiGenerationCreditOperationTypes { MONTHLY_GRANT, EXTRA_GRANT, REQUEST_CHARGE, REFUND }

/**
 * REQUEST_CHARGE maps to the GraphQL constant of the same name; an absent one makes valueOf throw.
 */
fun AiGenerationCreditOperationTypes.toGraphQl(): GraphQlAiGenerationCreditOperationTypes = GraphQlAiGenerationCreditOperationTypes.valueOf(name.uppercase())
