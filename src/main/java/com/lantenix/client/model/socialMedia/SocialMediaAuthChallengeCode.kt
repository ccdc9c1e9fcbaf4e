package com.lantenix.client.model.socialMedia

import kotlinx.datetime.Instant

/** A challenge code handed out while a store signs in to a social network. */
data class SocialMediaAuthChallengeCode(
    val storeId: Int,
    val socialMediaAuthType: SocialMediaType,
    val challengeCode: String,
    val authTime: Instant?,
    val createChallengeCodeTime: Instant?,
)
