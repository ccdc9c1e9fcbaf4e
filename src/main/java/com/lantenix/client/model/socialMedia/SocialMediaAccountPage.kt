package com.lantenix.client.model.socialMedia

/** The link of a page to an account. */
data class SocialMediaAccountPage(
    val accountId: String,
    val pageId: String,
    val status: SocialMediaPageStatus,
)
