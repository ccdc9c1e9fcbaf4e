package com.lantenix.client.model.core

import kotlinx.serialization.Serializable

/** The sign-in service's answer: an id token, or the error body of a refused sign-in. */
sealed class SignInResponse {

    @Serializable
    data class Success(
        val idToken: String,
    ) : SignInResponse()

    @Serializable
    data class Error(
        val message: String,
    ) : SignInResponse()
}
