package com.lantenix.client.model.socialMedia

import kotlinx.datetime.Instant

/** A signed-in social media account and the pages linked to it. */
data class SocialMediaAccount(
    val id: String?,
    val token: String,
    val email: String? = null,
    val refreshToken: String?,
    val type: SocialMediaType,
    val name: String? = null,
    val pagesAccount: List<SocialMediaAccountPage> = emptyList(),
    val lastTokenDate: Instant? = null,
    val isActive: Boolean,
)
