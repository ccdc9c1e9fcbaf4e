package com.lantenix.client.model.payment

/** The store or organization a plain user's request is scoped to (sent as headers). */
data class SecurityValuesLanteNixPlain(
    val storeId: Int?,
    val organizationId: Int?,
)
