/*
 * Wraps the user, role, permission and store-invite operations of the GraphQL service as suspend
 * calls and maps their generated fragments to client models. Every method builds one generated
 * query or mutation, runs it on the Graphile client via lanteNixExecute, unwraps the payload with
 * lanteNixData and then picks out the one field it needs. Where a chain uses ?. with a nullable
 * return or ?: emptyList(), a missing field becomes null or an empty list; where it ends in !!, a
 * missing field throws NullPointerException. The extension functions at the end convert
 * UserFragment, UserInfoFragment and UserStoreInviteFragment into User and UserStoreInvite.
 */
package com.lantenix.apiclient.core

import com.lantenix.client.LanteNixClientException
import com.lantenix.client.model.checkin.CheckinFeatureTypes
import com.lantenix.client.model.checkin.toClientSide
import com.lantenix.client.model.core.User
import com.lantenix.client.model.core.UserStoreInvite
import com.lantenix.service.graphql.fragment.UserFragment
import com.lantenix.service.graphql.fragment.UserInfoFragment
import com.lantenix.service.graphql.fragment.UserStoreInviteFragment
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.client.model.core.AdminRoleTypes
import com.lantenix.client.model.core.FeaturePermission
import com.lantenix.client.model.core.toClientSide
import com.lantenix.service.graphql.AcceptUserStoreInviteMutation
import com.lantenix.service.graphql.CreateUserInviteMutation
import com.lantenix.service.graphql.DeleteUserDesktopFeatureMutation
import com.lantenix.service.graphql.DeleteUserMutation
import com.lantenix.service.graphql.GetStoreTeamMembersQuery
import com.lantenix.service.graphql.GetUserAdminRoleQuery
import com.lantenix.service.graphql.GetUserAnsweredReviewsQuery
import com.lantenix.service.graphql.GetUserByEmailQuery
import com.lantenix.service.graphql.GetUserByPhoneNumberQuery
import com.lantenix.service.graphql.GetUserInfoOrNullQuery
import com.lantenix.service.graphql.GetUserOrNullQuery
import com.lantenix.service.graphql.GetUserPermissionsQuery
import com.lantenix.service.graphql.GetUserQuery
import com.lantenix.service.graphql.GetUserRoleQuery
import com.lantenix.service.graphql.GetUserStoreInviteByEmailQuery
import com.lantenix.service.graphql.GetUserStoreInviteQuery
import com.lantenix.service.graphql.GetUsersByStoreQuery
import com.lantenix.service.graphql.GetUsersQuery
import com.lantenix.service.graphql.GetUsersStoreOwnerQuery
import com.lantenix.service.graphql.InsertOrSelectUserMutation
import com.lantenix.service.graphql.InsertOrUpdateUserDesktopFeaturesMutation
import com.lantenix.service.graphql.InsertOrUpdateUserMutation
import com.lantenix.service.graphql.InsertOrUpdateUserRoleMutation
import com.lantenix.service.graphql.SetUserStoreOwnershipMutation
import com.lantenix.service.graphql.UpdateUserMutation
import com.lantenix.service.graphql.UpdateUserStoreInviteMutation
import com.lantenix.service.graphql.UpdateUserStoreInvitePermissionsMutation
import com.lantenix.service.graphql.UpdateUsersAsStoreOwnersMutation
import com.lantenix.service.graphql.VerifyUserInvitationMutation

class UserClient(
    private val graphileApiClient: GraphileApiClient
) {
    /**
     * A getter, so graphileApiClient.graphileClient is read again on every use instead of being
     * captured once at construction.
     */
    private val graphileClient get() = graphileApiClient.graphileClient
    
    /**
     * Returns the string the server puts in insertOrUpdateUser; a User without creationTime is
     * sent with the current clock time as createdAt, and a missing result throws
     * NullPointerException.
     */
    suspend fun createOrUpdateUser(user: User): String = (
        graphileClient.mutation(
            InsertOrUpdateUserMutation(
                id = user.id,
                email = user.email,
                firstName = user.firstName,
                lastName = user.lastName,
                phoneCode = user.phoneCode,
                phoneNumber = user.phoneNumber,
                isEmailVerified = user.isEmailVerified,
                isPhoneVerified = user.isPhoneVerified,
                createdAt = user.creationTime ?: kotlinx.datetime.Clock.System.now()
            )
        ).lanteNixExecute()
    ).lanteNixData().insertOrUpdateUser?.string!!

    /**
     * The query is built without arguments; null is returned both when getUserOrNull is absent and
     * when its node list is empty, and only the first node is converted.
     */
    suspend fun getUser(): User? = (
        graphileClient.query(GetUserOrNullQuery()).lanteNixExecute()
    ).lanteNixData().getUserOrNull?.nodes?.let {
        if (it.isEmpty()) {
            null
        } else {
            it[0].userFragment.toUser()
        }
    }

    /**
     * Same lookup shape as getUser but through UserInfoFragment, whose toUser passes no
     * featurePermission.
     */
    suspend fun getUserInfo(): User? = (
        graphileClient.query(GetUserInfoOrNullQuery()).lanteNixExecute()
    ).lanteNixData().getUserOrNull?.nodes?.let {
        if (it.isEmpty()) {
            null
        } else {
            it[0].userInfoFragment.toUser()
        }
    }


    /**
     * A missing users field gives an empty list rather than an error.
     */
    suspend fun getAllUsers(): List<User> = (
        graphileClient.query(GetUsersQuery()).lanteNixExecute()
    ).lanteNixData().users?.nodes?.map { 
        it.userFragment.toUser()
    } ?: emptyList()
    
    /**
     * Only the first matching node is returned, so if several users share the phone code and
     * number the rest are ignored.
     */
    suspend fun findByPhoneNumber(phoneCode: String, phoneNumber: String): User? = (
        graphileClient.query(
            GetUserByPhoneNumberQuery(phoneCode, phoneNumber)
        ).lanteNixExecute()
    ).lanteNixData().users?.nodes?.let {
        if (it.isEmpty()) {
            null
        } else {
            it[0].userFragment.toUser()
        }
    }
    
    suspend fun findByEmail(email: String): User? = (
        graphileClient.query(
            GetUserByEmailQuery(email)
        ).lanteNixExecute()
    ).lanteNixData().users?.nodes?.let {
        if (it.isEmpty()) {
            null
        } else {
            it[0].userFragment.toUser()
        }
    }
    
    /**
     * Sends the editable fields of the given User keyed by user.id; creationTime, lastSeen and
     * isStoreOwner are not sent, and a response without the updated user throws
     * NullPointerException.
     */
    suspend fun updateUser(user: User): User = (
        graphileClient.mutation(
            UpdateUserMutation(
                userEmail = user.email,
                userFirstName = user.firstName,
                userEmailVerified = user.isEmailVerified,
                userPhoneVerified = user.isPhoneVerified,
                userLastName = user.lastName,
                userPhoneCode = user.phoneCode,
                userPhoneNumber = user.phoneNumber,
                userId = user.id
            )
        ).lanteNixExecute()
    ).lanteNixData().updateUser?.user?.userFragment?.toUser()!!
    
    suspend fun getUserById(userId: String): User? = (
        graphileClient.query(GetUserQuery(userId)).lanteNixExecute()
    ).lanteNixData().user?.userFragment?.toUser()
    
    /**
     * The response is checked for errors by lanteNixData but nothing from it is returned.
     */
    suspend fun deleteUser(userId: String) {
        (graphileClient.mutation(DeleteUserMutation(userId)).lanteNixExecute()).lanteNixData()
    }
    
    /**
     * The role is passed as a free string; the returned string comes from insertOrUpdateUserRole
     * and a missing one throws NullPointerException.
     */
    suspend fun createOrUpdateUserRole(userId: String, role: String): String = (
        graphileClient.mutation(InsertOrUpdateUserRoleMutation(
            userId = userId,
            role = role
        )).lanteNixExecute()
    ).lanteNixData().insertOrUpdateUserRole?.string!!
    
    /**
     * Returns the user attached to the role record found for userId, or null when no role record
     * or no user comes back.
     */
    suspend fun getUserAdmin(userId: String): User? = (
        graphileClient.query(GetUserAdminRoleQuery(userId)).lanteNixExecute()
    ).lanteNixData().userRole?.user?.userFragment?.toUser()
    
    /**
     * first is the page size and offset the number of rows skipped, so first = 20, offset = 40
     * asks for the third page of 20. Permission rows without a user are dropped, so a page can
     * hold fewer users than first; a missing storePermissions field throws NullPointerException.
     */
    suspend fun getUsersByStore(storeId: Int, first: Int, offset: Int): List<User> = (
        graphileClient.query(GetUsersByStoreQuery(
            storeId = storeId,
            first = first,
            offset = offset
        )).lanteNixExecute()
    ).lanteNixData().storePermissions!!.nodes.mapNotNull { it.user?.userFragment?.toUser() }
    
    /**
     * Unlike createOrUpdateUser, no createdAt is sent.
     */
    suspend fun createOrSelectUser(user: User): String = (
        graphileClient.mutation(
            InsertOrSelectUserMutation(
                id = user.id,
                email = user.email,
                firstName = user.firstName,
                lastName = user.lastName,
                phoneCode = user.phoneCode,
                phoneNumber = user.phoneNumber,
                isEmailVerified = user.isEmailVerified,
                isPhoneVerified = user.isPhoneVerified
            )
        ).lanteNixExecute()
    ).lanteNixData().insertOrSelectUser?.string!!
    
    /**
     * Null when no role record exists for the user.
     */
    suspend fun getUserRole(userId: String): AdminRoleTypes? = (
        graphileClient.query(GetUserRoleQuery(userId)).lanteNixExecute()
    ).lanteNixData().userRole?.role?.toClientSide()
    
    /**
     * The field is read only to force the response through lanteNixData; its value is discarded.
     */
    suspend fun updateUsersAsStoreOwners() {
        (graphileClient.mutation(UpdateUsersAsStoreOwnersMutation()).lanteNixExecute()).lanteNixData().updateUsersAsStoreOwners
    }
    
    /**
     * Each returned row becomes one FeaturePermission that keeps its own store id; a missing
     * result gives an empty list.
     */
    suspend fun getUserFeaturePermissions(storeId: Int, userId: String): List<FeaturePermission> = (
        graphileClient.query(
            GetUserPermissionsQuery(
                userId = userId,
                storeId = storeId
            )
        ).lanteNixExecute()
    ).lanteNixData().searchUserPermissions?.nodes?.map {
        FeaturePermission(
            storeId = it.storeId,
            feature = it.feature.toClientSide()
        )
    } ?: emptyList()
    
    /**
     * Passes storeId to toUser so each member's featurePermission holds only the desktop
     * permissions for this store, not those of other stores.
     */
    suspend fun getStoreTeamMembers(storeId: Int, organizationId: Int): List<User> = (
        graphileClient.query(
            GetStoreTeamMembersQuery(
                organizationId = organizationId,
                storeId = storeId
            )
        ).lanteNixExecute()
    ).lanteNixData().storePermissions?.nodes?.mapNotNull { 
        it.user?.userFragment?.toUser(storeId = storeId)
    } ?: emptyList()
    
    /**
     * The feature is sent by its enum name, whereas deleteUserDesktopFeature converts it with
     * toGraphQl.
     */
    suspend fun createOrUpdateUserDesktopFeature(userId: String, storeId: Int, feature: CheckinFeatureTypes) {
        (graphileClient.mutation(
            InsertOrUpdateUserDesktopFeaturesMutation(
                userId = userId,
                storeId = storeId,
                feature = feature.name
            )
        ).lanteNixExecute()).lanteNixData()
    }
    
    /**
     * A GraphQL error from the server, such as the answer that the user had no such feature, is
     * ignored; a network or HTTP failure is passed on to the caller, so a removal that never
     * reached the server is not mistaken for success.
     */
    suspend fun deleteUserDesktopFeature(userId: String, storeId: Int, feature: CheckinFeatureTypes) {
        try {
            (graphileClient.mutation(
                DeleteUserDesktopFeatureMutation(
                    userId = userId,
                    storeId = storeId,
                    feature = feature.toGraphQl()
                )
            ).lanteNixExecute()).lanteNixData().deleteUserDesktopPermission?.clientMutationId
        } catch (e: LanteNixClientException.Server.GraphQl) {
            // The server's answer that there was no such feature to delete is ignored
        }
    }
    
    /**
     * Permissions go out as one comma-joined string of enum names, so two features X and Y become
     * "X,Y"; toUserStoreInvite splits this form back into a list.
     */
    suspend fun createUserInvite(id: String, email: String, storeId: Int, permissions: List<CheckinFeatureTypes>) {
        (graphileClient.mutation(
            CreateUserInviteMutation(
                id,
                storeId,
                permissions.joinToString(",") { it.name },
                email
            )
        ).lanteNixExecute()).lanteNixData()
    }
    
    suspend fun getUserStoreInvite(id: String): UserStoreInvite? = (
        graphileClient.query(
            GetUserStoreInviteQuery(id)
        ).lanteNixExecute()
    ).lanteNixData().userStoreInvite?.userStoreInviteFragment?.toUserStoreInvite()
    
    /**
     * Uses the updateUserStoreInvite payload like updateUserStoreInvite, with status fixed to
     * true; null when the server returns no invite.
     */
    suspend fun acceptUserStoreInvite(id: String): UserStoreInvite? = (
        graphileClient.mutation(
            AcceptUserStoreInviteMutation(
                id = id,
                status = true
            )
        ).lanteNixExecute()
    ).lanteNixData().updateUserStoreInvite?.userStoreInvite?.userStoreInviteFragment?.toUserStoreInvite()
    
    /**
     * Same query as findByEmail; firstOrNull covers both an empty and an absent node list.
     */
    suspend fun getUserByEmail(email: String): User? = (
        graphileClient.query(GetUserByEmailQuery(email)).lanteNixExecute()
    ).lanteNixData().users?.nodes?.firstOrNull()?.userFragment?.toUser()
    
    suspend fun updateUserStoreInvite(id: String, value: Boolean): UserStoreInvite? = (
        graphileClient.mutation(UpdateUserStoreInviteMutation(
            id = id,
            value = value
        )).lanteNixExecute()
    ).lanteNixData().updateUserStoreInvite?.userStoreInvite?.userStoreInviteFragment?.toUserStoreInvite()
    
    suspend fun getUserStoreInviteByEmail(email: String): UserStoreInvite? = (
        graphileClient.query(GetUserStoreInviteByEmailQuery(email)).lanteNixExecute()
    ).lanteNixData().userStoreInvites?.nodes?.firstOrNull()?.userStoreInviteFragment?.toUserStoreInvite()
    
    /**
     * Sends the permissions in the same comma-joined form that createUserInvite uses.
     */
    suspend fun updateUserStoreInvitePermissions(id: String, permissions: List<CheckinFeatureTypes>): UserStoreInvite? = (
        graphileClient.mutation(UpdateUserStoreInvitePermissionsMutation(
            id = id,
            permissions = permissions.joinToString(",") { it.name }
        )).lanteNixExecute()
    ).lanteNixData().updateUserStoreInvite?.userStoreInvite?.userStoreInviteFragment?.toUserStoreInvite()
    
    /**
     * limit is passed as first, the page size, and offset as the number of rows skipped; a missing
     * users field gives an empty list.
     */
    suspend fun getUsersStoreOwner(limit: Int, offset: Int): List<User> = (
        graphileClient.query(GetUsersStoreOwnerQuery(
            first = limit,
            offset = offset
        )).lanteNixExecute()
    ).lanteNixData().users?.nodes?.map { it.userFragment.toUser() } ?: emptyList()
    
    suspend fun setUserStoreOwnership(userId: String, isStoreOwner: Boolean): User? = (
        graphileClient.mutation(SetUserStoreOwnershipMutation(
            id = userId,
            value = isStoreOwner
        )).lanteNixExecute()
    ).lanteNixData().updateUser?.user?.userFragment?.toUser()
    
    /**
     * A missing verifyUserInvitation result counts as false, so an absent answer and a negative
     * one look the same to the caller.
     */
    suspend fun verifyUserInvitation(email: String, organizationId: Int): Boolean = (
        graphileClient.mutation(VerifyUserInvitationMutation(
            email,
            organizationId
        )).lanteNixExecute()
    ).lanteNixData().verifyUserInvitation?.boolean ?: false
    
    suspend fun getUserAnsweredReviews(storeId: Int): List<User> = (
        graphileClient.query(GetUserAnsweredReviewsQuery(storeId)).lanteNixExecute()
    ).lanteNixData().getUserReviewsAnswered?.nodes?.map { it.userFragment.toUser() } ?: emptyList()
}

/**
 * With storeId null every desktop permission is mapped; with a storeId only matching nodes are
 * kept, so nodes for stores 3, 5 and 3 with storeId = 3 yield two features.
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
        isPhoneVerified = isPhoneVerified,
        isEmailVerified = isEmailVerified,
        creationTime = creationTime,
        lastSeen = lastSeen,
        isStoreOwner = isStoreOwner,
        featurePermission = nodes.map {
            it.feature.toClientSide()
        }
    )
}

/**
 * No desktop permissions are read from this fragment, so featurePermission is not passed.
 */
fun UserInfoFragment.toUser() = User(
    id = id,
    email = email,
    firstName = firstName,
    lastName = lastName,
    phoneCode = phoneCode,
    phoneNumber = phoneNumber,
    isPhoneVerified = isPhoneVerified,
    isEmailVerified = isEmailVerified,
    creationTime = creationTime,
    lastSeen = lastSeen,
    isStoreOwner = isStoreOwner
)

fun UserStoreInviteFragment.toUserStoreInvite(): UserStoreInvite {

    // Splits on commas with no trimming, so "X,Y" gives two entries, each passed to toEnumType as
    // it stands.
    val featureTypes = permissions.split(",").map { CheckinFeatureTypes.toEnumType(it) }
    // The fragment's accepted flag is stored as userCreated.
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
