package com.lantenix.client.model.aiGeneration

import com.lantenix.service.graphql.type.AiGenerationGeneratedAssetTypes as GraphQlAiGenerationGeneratedAssetTypes

/** What a request generates: the kind of a request type and the type of an asset. */
enum class AiGenerationGeneratedAssetTypes { IMAGE, HASHTAGS, CAPTION }

fun AiGenerationGeneratedAssetTypes.toGraphQl(): GraphQlAiGenerationGeneratedAssetTypes = GraphQlAiGenerationGeneratedAssetTypes.valueOf(name.uppercase())
