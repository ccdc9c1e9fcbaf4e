package com.lantenix.client.model.core

import kotlinx.serialization.Serializable

/** A custom token to sign in with (AuthClient.signInWithCustomToken). */
@Serializable
data class CreateTokenResponse(
    val token: String,
)
