package com.lantenix.apiclient.external

/** An API token record linking a key to an organization. */
data class ExternalApiToken(
    val id: Int,
    val organizationId: Int,
    val isEnterprise: Boolean,
    val userId: String?,
)
