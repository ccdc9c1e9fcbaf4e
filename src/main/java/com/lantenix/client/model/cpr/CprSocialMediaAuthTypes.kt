/*
 * Converts the social network of a stored sign-in between the client enum and the GraphQL type by
 * constant name.
 */
package com.lantenix.client.model.cpr

import com.lantenix.service.graphql.type.CprSocialMediaAuthTypes as GraphQlCprSocialMediaAuthTypes

/** The social network a stored sign-in is for. */
enum class CprSocialMediaAuthTypes { GOOGLE, FACEBOOK }

fun CprSocialMediaAuthTypes.toGraphQl(): GraphQlCprSocialMediaAuthTypes = GraphQlCprSocialMediaAuthTypes.valueOf(name)

/**
 * Throws IllegalArgumentException when the raw value names no client constant.
 */
fun GraphQlCprSocialMediaAuthTypes.toClientSide(): CprSocialMediaAuthTypes = CprSocialMediaAuthTypes.valueOf(rawValue)
