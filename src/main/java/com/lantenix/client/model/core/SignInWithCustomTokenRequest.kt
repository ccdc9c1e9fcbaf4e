package com.lantenix.client.model.core

import kotlinx.serialization.Serializable

/** The body of the sign-in service's `POST /v1/accounts:signInWithCustomToken`. */
@Serializable
data class SignInWithCustomTokenRequest(
    val token: String,
)
