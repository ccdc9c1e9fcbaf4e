package com.lantenix.client.model.core

import com.lantenix.client.model.sites.SitesSocialMediaTypes

/** A link from a store's site to a social network. */
data class StoreSocialMediaUrl(
    val id: Int,
    val storeId: Int,
    val key: String?,
    val path: String?,
    val type: SitesSocialMediaTypes,
)
