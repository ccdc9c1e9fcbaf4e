/*
 * Defines the client-side refund policy enum and maps it by name to the generated GraphQL enum.
 */
package com.lantenix.client.model.aiGeneration

import com.lantenix.service.graphql.type.AiGenerationAiRequestRefundPolicyAppliedTypes as GraphQlAiGenerationAiRequestRefundPolicyAppliedTypes

/** How a failed request's credits are given back. */
enum class AiGenerationAiRequestRefundPolicyAppliedTypes { RESTORE_SAME_BUCKET, NO_REFUND }

/**
 * Looks up the uppercased name, so NO_REFUND gives "NO_REFUND"; valueOf throws if the GraphQL enum
 * lacks it.
 */
fun AiGenerationAiRequestRefundPolicyAppliedTypes.toGraphQl(): GraphQlAiGenerationAiRequestRefundPolicyAppliedTypes = GraphQlAiGenerationAiRequestRefundPolicyAppliedTypes.valueOf(name.uppercase())
