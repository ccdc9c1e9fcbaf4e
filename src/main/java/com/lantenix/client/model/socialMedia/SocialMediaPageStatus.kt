package com.lantenix.client.model.socialMedia

import com.lantenix.service.graphql.type.SocialMediaPageStatus as GraphQlSocialMediaPageStatus

/** Whether a page is in use for an account or a store. */
enum class SocialMediaPageStatus { ACTIVE, INACTIVE }

fun SocialMediaPageStatus.toGraphQl(): GraphQlSocialMediaPageStatus = GraphQlSocialMediaPageStatus.valueOf(name)

fun GraphQlSocialMediaPageStatus.toClientSide(): SocialMediaPageStatus = SocialMediaPageStatus.valueOf(rawValue)
