/*
 * Defines the credit account status enum and its one-way mapping to the GraphQL enum.
 */
package com.lantenix.client.model.aiGeneration

import com.lantenix.service.graphql.type.AiGenerationCreditAccountStatus as GraphQlAiGenerationCreditAccountStatus

/** The state of a store's credit account. */
enum class AiGenerationCreditAccountStatus { Active, Suspended, Closed }

/**
 * The constants are mixed case, so Active becomes "ACTIVE" before valueOf; a missing name throws.
 */
fun AiGenerationCreditAccountStatus.toGraphQl(): GraphQlAiGenerationCreditAccountStatus = GraphQlAiGenerationCreditAccountStatus.valueOf(name.uppercase())
