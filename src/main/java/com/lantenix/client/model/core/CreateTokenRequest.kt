package com.lantenix.client.model.core

import kotlinx.serialization.Serializable

/** The body of the check-in server's `POST /auth/createToken`: the store the token is for. */
@Serializable
data class CreateTokenRequest(
    val storeId: Int?,
)
