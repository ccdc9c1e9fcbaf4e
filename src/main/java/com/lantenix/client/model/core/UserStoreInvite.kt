package com.lantenix.client.model.core

import kotlinx.datetime.Instant
import com.lantenix.client.model.checkin.CheckinFeatureTypes

/** An invitation to join a store's team; userCreated is true once it is accepted. */
data class UserStoreInvite(
    val id: String,
    val storeId: Int,
    val featurePermissions: List<CheckinFeatureTypes>,
    val active: Boolean,
    val userCreated: Boolean,
    val email: String,
    val createdOn: Instant,
)
