package com.lantenix.client.model.core

import kotlinx.datetime.Instant
import com.lantenix.client.model.checkin.CheckinFeatureTypes

/** A user account; featurePermission lists the check-in features the user may use. */
data class User(
    val id: String,
    val email: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val phoneCode: String? = null,
    val phoneNumber: String? = null,
    val isPhoneVerified: Boolean = false,
    val isEmailVerified: Boolean = false,
    val creationTime: Instant? = null,
    val lastSeen: Instant? = null,
    val isStoreOwner: Boolean? = null,
    val featurePermission: List<CheckinFeatureTypes> = emptyList(),
)
