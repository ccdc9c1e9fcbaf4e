package com.lantenix.client.model.socialMedia

import kotlinx.datetime.Instant

/** The account and page a store uses. */
data class SocialMediaConfigStore(
    val accountId: String,
    val storeId: Int,
    val pageId: String?,
    val status: SocialMediaPageStatus,
    val updateTime: Instant? = null,
)
