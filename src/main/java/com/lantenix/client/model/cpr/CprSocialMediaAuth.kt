package com.lantenix.client.model.cpr

/** A stored social media sign-in. */
data class CprSocialMediaAuth(
    val id: Int,
    val token: String,
    val refreshToken: String?,
    val type: CprSocialMediaAuthTypes,
    val accountId: String?,
)
