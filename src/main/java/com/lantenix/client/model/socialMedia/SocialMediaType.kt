package com.lantenix.client.model.socialMedia

import com.lantenix.service.graphql.type.SocialMediaTypes

/** The social network of an account, a page or a sign-in code. */
enum class SocialMediaType { GOOGLE, FACEBOOK }

fun SocialMediaType.toGraphQl(): SocialMediaTypes = SocialMediaTypes.valueOf(name)

fun SocialMediaTypes.toClientSide(): SocialMediaType = SocialMediaType.valueOf(rawValue)
