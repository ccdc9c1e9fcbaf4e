package com.lantenix.client.model.core

import kotlinx.serialization.Serializable

/** The user the check-in server created on sign-up. */
@Serializable
data class UserSignUpResponse(
    val userId: String,
)
