package com.lantenix.client.model.socialMedia

import com.lantenix.client.model.review.ReviewBusinessTypes

/** A business page on a social network; childPageIds are the ids of the stores assigned to it. */
data class SocialMediaPage(
    val id: String?,
    val name: String,
    val address: String,
    val type: SocialMediaType,
    val placeId: String? = null,
    val businessType: ReviewBusinessTypes? = null,
    val childPageIds: List<Int> = emptyList(),
)
