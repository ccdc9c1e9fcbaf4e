package com.lantenix.apiclient.core

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckinFeatureTypes
import com.lantenix.client.model.checkin.toClientSide
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.client.model.core.AdminRoleTypes
import com.lantenix.client.model.core.FeaturePermission
import com.lantenix.client.model.core.User
import com.lantenix.client.model.core.UserStoreInvite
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
     * Read through a getter on every call, so it follows whatever client graphileApiClient
     * currently holds.
     */
    private val graphileClient get() = graphileApiClient.graphileClient
    
    /**
     * Throws NullPointerException when the response carries no insertOrUpdateUser string.
     * creationTime falls back to the current instant, so a user without one is stamped with the
     * time of this call.
     */
    suspend fun createOrUpdateUser(user: User): String = lanteNixData(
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
    ).insertOrUpdateUser?.string!!

    /**
     * Returns null both when the field is missing and when the node list is empty; only the first
     * node is used if there are several.
     */
    suspend fun getUser(): User? = lanteNixData(
        graphileClient.query(GetUserOrNullQuery()).lanteNixExecute()
    ).getUserOrNull?.nodes?.let {
        if (it.isEmpty()) {
            null
        } else {
            it[0].userFragment.toUser()
        }
    }

    /**
     * Same shape as getUser, but maps the lighter userInfoFragment, so fields outside that
     * fragment are not filled.
     */
    suspend fun getUserInfo(): User? = lanteNixData(
        graphileClient.query(GetUserInfoOrNullQuery()).lanteNixExecute()
    ).getUserOrNull?.nodes?.let {
        if (it.isEmpty()) {
            null
        } else {
            it[0].userInfoFragment.toUser()
        }
    }


    suspend fun getAllUsers(): List<User> = lanteNixData(
        graphileClient.query(GetUsersQuery()).lanteNixExecute()
    ).users?.nodes?.map { 
        it.userFragment.toUser()
    } ?: emptyList()
    
    /**
     * Only the first match is returned; with duplicate phone numbers the choice depends on the
     * server's order.
     */
    suspend fun findByPhoneNumber(phoneCode: String, phoneNumber: String): User? = lanteNixData(
        graphileClient.query(
            GetUserByPhoneNumberQuery(phoneCode, phoneNumber)
        ).lanteNixExecute()
    ).users?.nodes?.let {
        if (it.isEmpty()) {
            null
        } else {
            it[0].userFragment.toUser()
        }
    }
    
    /**
     * Behaves the same as getUserByEmail below, with an explicit empty check instead of
     * firstOrNull.
     */
    suspend fun findByEmail(email: String): User? = lanteNixData(
        graphileClient.query(
            GetUserByEmailQuery(email)
        ).lanteNixExecute()
    ).users?.nodes?.let {
        if (it.isEmpty()) {
            null
        } else {
            it[0].userFragment.toUser()
        }
    }
    
    /**
     * The result is asserted non-null, so a response without an updated user throws
     * NullPointerException rather than returning null.
     */
    suspend fun updateUser(user: User): User = lanteNixData(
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
    ).updateUser?.user?.userFragment?.toUser()!!
    
    suspend fun getUserById(userId: String): User? = lanteNixData(
        graphileClient.query(GetUserQuery(userId)).lanteNixExecute()
    ).user?.userFragment?.toUser()
    
    /**
     * The response is checked for errors by lanteNixData but nothing from it is returned.
     */
    suspend fun deleteUser(userId: String) {
        lanteNixData(graphileClient.mutation(DeleteUserMutation(userId)).lanteNixExecute())
    }
    
    /**
     * Throws NullPointerException when the mutation yields no string.
     */
    suspend fun createOrUpdateUserRole(userId: String, role: String): String = lanteNixData(
        graphileClient.mutation(InsertOrUpdateUserRoleMutation(
            userId = userId,
            role = role
        )).lanteNixExecute()
    ).insertOrUpdateUserRole?.string!!
    
    suspend fun getUserAdmin(userId: String): User? = lanteNixData(
        graphileClient.query(GetUserAdminRoleQuery(userId)).lanteNixExecute()
    ).userRole?.user?.userFragment?.toUser()
    
    /**
     * storePermissions is asserted non-null with !!, so a missing field throws
     * NullPointerException instead of returning an empty list as getStoreTeamMembers does. Nodes
     * whose user is null are skipped, so a page can hold fewer than first users.
     */
    suspend fun getUsersByStore(storeId: Int, first: Int, offset: Int): List<User> = lanteNixData(
        graphileClient.query(GetUsersByStoreQuery(
            storeId = storeId,
            first = first,
            offset = offset
        )).lanteNixExecute()
    ).storePermissions!!.nodes.mapNotNull { it.user?.userFragment?.toUser() }
    
    /**
     * Unlike createOrUpdateUser, no createdAt is passed. The returned string is asserted non-null,
     * so a missing result throws instead of returning null.
     */
    suspend fun createOrSelectUser(user: User): String = lanteNixData(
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
    ).insertOrSelectUser?.string!!
    
    suspend fun getUserRole(userId: String): AdminRoleTypes? = lanteNixData(
        graphileClient.query(GetUserRoleQuery(userId)).lanteNixExecute()
    ).userRole?.role?.toClientSide()
    
    /**
     * The field is read only to force the response through lanteNixData; its value is discarded.
     */
    suspend fun updateUsersAsStoreOwners() {
        lanteNixData(graphileClient.mutation(UpdateUsersAsStoreOwnersMutation()).lanteNixExecute()).updateUsersAsStoreOwners
    }
    
    /**
     * A missing searchUserPermissions field yields an empty list, not an error.
     */
    suspend fun getUserFeaturePermissions(storeId: Int, userId: String): List<FeaturePermission> = lanteNixData(
        graphileClient.query(
            GetUserPermissionsQuery(
                userId = userId,
                storeId = storeId
            )
        ).lanteNixExecute()
    ).searchUserPermissions?.nodes?.map {
        FeaturePermission(
            storeId = it.storeId,
            feature = it.feature.toClientSide()
        )
    } ?: emptyList()
    
    /**
     * Each user is built with storeId attached, unlike getUsersByStore, which calls toUser()
     * without it.
     */
    suspend fun getStoreTeamMembers(storeId: Int, organizationId: Int): List<User> = lanteNixData(
        graphileClient.query(
            GetStoreTeamMembersQuery(
                organizationId = organizationId,
                storeId = storeId
            )
        ).lanteNixExecute()
    ).storePermissions?.nodes?.mapNotNull { 
        it.user?.userFragment?.toUser(storeId = storeId)
    } ?: emptyList()
    
    /**
     * Here the feature is sent by its enum name, whereas deleteUserDesktopFeature sends
     * feature.toGraphQl(); the two mutations take different argument types.
     */
    suspend fun createOrUpdateUserDesktopFeature(userId: String, storeId: Int, feature: CheckinFeatureTypes) {
        lanteNixData(graphileClient.mutation(
            InsertOrUpdateUserDesktopFeaturesMutation(
                userId = userId,
                storeId = storeId,
                feature = feature.name
            )
        ).lanteNixExecute())
    }
    
    /**
     * Every exception from this mutation is caught and dropped, including errors thrown by
     * lanteNixExecute, so callers never learn whether the feature row was actually removed.
     */
    suspend fun deleteUserDesktopFeature(userId: String, storeId: Int, feature: CheckinFeatureTypes) {
        try {
            lanteNixData(graphileClient.mutation(
                DeleteUserDesktopFeatureMutation(
                    userId = userId,
                    storeId = storeId,
                    feature = feature.toGraphQl()
                )
            ).lanteNixExecute()).deleteUserDesktopPermission?.clientMutationId
        } catch (e: Exception) {
            // Failures while deleting the feature are ignored
        }
    }
    
    /**
     * Permissions go out as one comma-joined string of enum names, e.g. two features A and B
     * become "A,B". An empty list sends "" rather than null.
     */
    suspend fun createUserInvite(id: String, email: String, storeId: Int, permissions: List<CheckinFeatureTypes>) {
        lanteNixData(graphileClient.mutation(
            CreateUserInviteMutation(
                id,
                storeId,
                permissions.joinToString(",") { it.name },
                email
            )
        ).lanteNixExecute())
    }
    
    suspend fun getUserStoreInvite(id: String): UserStoreInvite? = lanteNixData(
        graphileClient.query(
            GetUserStoreInviteQuery(id)
        ).lanteNixExecute()
    ).userStoreInvite?.userStoreInviteFragment?.toUserStoreInvite()
    
    /**
     * Always sends status = true; use updateUserStoreInvite to set an arbitrary value.
     */
    suspend fun acceptUserStoreInvite(id: String): UserStoreInvite? = lanteNixData(
        graphileClient.mutation(
            AcceptUserStoreInviteMutation(
                id = id,
                status = true
            )
        ).lanteNixExecute()
    ).updateUserStoreInvite?.userStoreInvite?.userStoreInviteFragment?.toUserStoreInvite()
    
    suspend fun getUserByEmail(email: String): User? = lanteNixData(
        graphileClient.query(GetUserByEmailQuery(email)).lanteNixExecute()
    ).users?.nodes?.firstOrNull()?.userFragment?.toUser()
    
    suspend fun updateUserStoreInvite(id: String, value: Boolean): UserStoreInvite? = lanteNixData(
        graphileClient.mutation(UpdateUserStoreInviteMutation(
            id = id,
            value = value
        )).lanteNixExecute()
    ).updateUserStoreInvite?.userStoreInvite?.userStoreInviteFragment?.toUserStoreInvite()
    
    /**
     * Only the first invite for the email is returned when several exist.
     */
    suspend fun getUserStoreInviteByEmail(email: String): UserStoreInvite? = lanteNixData(
        graphileClient.query(GetUserStoreInviteByEmailQuery(email)).lanteNixExecute()
    ).userStoreInvites?.nodes?.firstOrNull()?.userStoreInviteFragment?.toUserStoreInvite()
    
    /**
     * Uses the same comma-joined encoding as createUserInvite, so both must change together if the
     * format changes.
     */
    suspend fun updateUserStoreInvitePermissions(id: String, permissions: List<CheckinFeatureTypes>): UserStoreInvite? = lanteNixData(
        graphileClient.mutation(UpdateUserStoreInvitePermissionsMutation(
            id = id,
            permissions = permissions.joinToString(",") { it.name }
        )).lanteNixExecute()
    ).updateUserStoreInvite?.userStoreInvite?.userStoreInviteFragment?.toUserStoreInvite()
    
    /**
     * limit is passed as the query's first argument, so paging is offset-based: the next page is
     * offset + limit.
     */
    suspend fun getUsersStoreOwner(limit: Int, offset: Int): List<User> = lanteNixData(
        graphileClient.query(GetUsersStoreOwnerQuery(
            first = limit,
            offset = offset
        )).lanteNixExecute()
    ).users?.nodes?.map { it.userFragment.toUser() } ?: emptyList()
    
    suspend fun setUserStoreOwnership(userId: String, isStoreOwner: Boolean): User? = lanteNixData(
        graphileClient.mutation(SetUserStoreOwnershipMutation(
            id = userId,
            value = isStoreOwner
        )).lanteNixExecute()
    ).updateUser?.user?.userFragment?.toUser()
    
    /**
     * A missing result is treated as false, so callers cannot tell "not verified" apart from an
     * empty response.
     */
    suspend fun verifyUserInvitation(email: String, organizationId: Int): Boolean = lanteNixData(
        graphileClient.mutation(VerifyUserInvitationMutation(
            email,
            organizationId
        )).lanteNixExecute()
    ).verifyUserInvitation?.boolean ?: false
    
    suspend fun getUserAnsweredReviews(storeId: Int): List<User> = lanteNixData(
        graphileClient.query(GetUserAnsweredReviewsQuery(storeId)).lanteNixExecute()
    ).getUserReviewsAnswered?.nodes?.map { it.userFragment.toUser() } ?: emptyList()
}
