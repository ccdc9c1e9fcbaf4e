package com.lantenix.client.model.core

import kotlinx.serialization.Serializable

/** The body of the check-in server's `POST /users/signUp`. */
@Serializable
data class UserSignUpRequest(
    val email: String,
    val password: String,
)
