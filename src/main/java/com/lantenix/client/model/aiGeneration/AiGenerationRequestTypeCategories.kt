/*
 * Defines the request type category enum and converts it by name to the GraphQL enum.
 */
package com.lantenix.client.model.aiGeneration

import com.lantenix.service.graphql.type.AiGenerationRequestTypeCategories as GraphQlAiGenerationRequestTypeCategories

/** The category a request type belongs to. */
enum class AiGenerationRequestTypeCategories { CONTENT, MEDIA }

/**
 * CONTENT maps to "CONTENT"; a name absent from the GraphQL enum makes valueOf throw
 * IllegalArgumentException.
 */
fun AiGenerationRequestTypeCategories.toGraphQl(): GraphQlAiGenerationRequestTypeCategories = GraphQlAiGenerationRequestTypeCategories.valueOf(name.uppercase())
