package com.lantenix.apiclient.core

import com.lantenix.client.model.checkin.CheckinFeatureTypes
import com.lantenix.client.model.checkin.toClientSide
import com.lantenix.client.model.core.User
import com.lantenix.client.model.core.UserStoreInvite
import com.lantenix.service.graphql.fragment.UserFragment
import com.lantenix.service.graphql.fragment.UserInfoFragment
import com.lantenix.service.graphql.fragment.UserStoreInviteFragment

/**
 * With storeId null, permissions from every store are kept. If a store is given but no permission
 * matches it, featurePermission is empty.
 */
fun UserFragment.toUser(storeId: Int? = null): User {
    // With a store given, only that store's permissions are kept
    val nodes = if (storeId != null) {
        userDesktopPermissions.nodes.filter { it.storeId == storeId }
    } else
        userDesktopPermissions.nodes
    return User(
        id = id,
        email = email,
        firstName = firstName,
        lastName = lastName,
        phoneCode = phoneCode,
        phoneNumber = phoneNumber,
        isPhoneNumberConfirmed = isPhoneVerified,
        isEmailConfirmed = isEmailVerified,
        createdOn = creationTime,
        lastSeen = lastSeen,
        isStoreOwner = isStoreOwner,
        featurePermission = nodes.map {
            // Each permission node becomes one entry in order, so duplicate features stay
            // duplicated.
            toClientSide(it.feature)
        }
    )
}

/**
 * Leaves featurePermission at the User default, since this fragment carries no permissions.
 */
fun UserInfoFragment.toUser() = User(
    id = id,
    email = email,
    firstName = firstName,
    lastName = lastName,
    phoneCode = phoneCode,
    phoneNumber = phoneNumber,
    isPhoneNumberConfirmed = isPhoneVerified,
    isEmailConfirmed = isEmailVerified,
    createdOn = creationTime,
    lastSeen = lastSeen,
    isStoreOwner = isStoreOwner
)

fun UserStoreInviteFragment.toUserStoreInvite(): UserStoreInvite {

    // permissions is a comma-separated list whose pieces are not trimmed. An empty string still
    // yields one piece, passed as "" to toEnumType.
    val featureTypes = permissions.split(",").map { CheckinFeatureTypes.toEnumType(it) }
    return UserStoreInvite(
        id = id,
        storeId = storeId,
        featurePermissions = featureTypes,
        active = active,
        userCreated = accepted,
        email = email,
        createdOn = createdOn
    )
}
