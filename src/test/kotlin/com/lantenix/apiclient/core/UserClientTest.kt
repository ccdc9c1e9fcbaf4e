/*
 * Exercises user operations, mostly through the shared users client, by creating users, roles,
 * store teams, desktop features and invites and reading each back. A client bound to one user's id
 * is built through Core.api to read the caller's own record. Store permissions and reviews are
 * written first, through the store client or a raw GraphQL mutation, and lists are compared as
 * exact id sequences.
 */
package com.lantenix.apiclient.core

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.core.Core.users
import com.lantenix.client.model.checkin.CheckinFeatureTypes.BUYBACK
import com.lantenix.client.model.checkin.CheckinFeatureTypes.CHECK_INS
import com.lantenix.client.model.checkin.CheckinFeatureTypes.DIAGNOSTICS
import com.lantenix.client.model.core.AdminRoleTypes.ADMIN
import com.lantenix.client.model.core.FeaturePermission
import com.lantenix.client.model.core.StorePermission
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UserClientTest {
    /**
     * getUser and getUserInfo take no id and answer for the user the client was built with; an id
     * with no user behind it yields null.
     */
    @Test
    fun `reads the user the token belongs to`(): Unit = runBlocking {
        val user = Core.user()
        val own = UserClient(Core.api(user.id))
        assertEquals(user.id, own.getUser()!!.id)
        // A new user is expected to start with the email unverified.
        assertEquals(listOf(user.id, "Ann", false), own.getUserInfo()!!.let { listOf(it.id, it.firstName, it.isEmailVerified) })
        assertNull(UserClient(Core.api("nobody-${Core.uid()}")).getUser())
    }

    @Test
    fun `creates, finds, updates and deletes accounts`(): Unit = runBlocking {
        // A fixed creationTime lets the test confirm that the value passed in is stored and
        // survives the later update.
        val created = Instant.parse("2024-05-01T10:00:00Z")
        val user = Core.user().copy(creationTime = created)
        assertEquals(user.id, users.createOrUpdateUser(user))
        assertEquals(created, users.getUserById(user.id)!!.creationTime)
        // createOrSelectUser on an existing id returns that id without applying the changed first
        // name, as the next read shows.
        assertEquals(user.id, users.createOrSelectUser(user.copy(firstName = "Other")))
        assertEquals("Ann", users.getUserById(user.id)!!.firstName)
        val fresh = "user-${Core.uid()}"
        // A new id is given its own email and phone number, and createOrSelectUser then inserts it
        // and returns the new id.
        assertEquals(fresh, users.createOrSelectUser(user.copy(id = fresh, email = "$fresh@example.com", phoneNumber = "1${Core.mysqlId()}")))
        val updated = users.updateUser(user.copy(firstName = "Bea", isEmailVerified = true, isPhoneVerified = true))
        assertEquals(listOf("Bea", true, true, created), listOf(updated.firstName, updated.isEmailVerified, updated.isPhoneVerified, updated.creationTime))
        // The phone lookup takes the country prefix and the number as separate arguments.
        assertEquals(user.id, users.findByPhoneNumber("+1", user.phoneNumber!!)!!.id)
        assertEquals(user.id, users.findByEmail(user.email!!)!!.id)
        assertEquals(user.id, users.getUserByEmail(user.email!!)!!.id)
        assertNull(users.findByEmail("none-${Core.uid()}@example.com"))
        assertTrue(users.getAllUsers().map { it.id }.containsAll(listOf(user.id, fresh)))
        // After deleteUser the lookup returns null rather than failing.
        users.deleteUser(user.id)
        assertNull(users.getUserById(user.id))
    }

    @Test
    fun `sets and reads the admin role`(): Unit = runBlocking {
        val user = Core.user()
        assertNull(users.getUserRole(user.id))
        assertNull(users.getUserAdmin(user.id))
        assertEquals("SUPPORT", users.createOrUpdateUserRole(user.id, "SUPPORT"))
        assertEquals("ADMIN", users.createOrUpdateUserRole(user.id, "ADMIN"))
        assertEquals(ADMIN, users.getUserRole(user.id))
        assertEquals(user.id, users.getUserAdmin(user.id)!!.id)
    }

    @Test
    fun `lists a store's team and marks its owners`(): Unit = runBlocking {
        val org = Core.organization()
        val store = Core.store(org.id)
        val other = Core.store(org.id)
        val (a, b) = listOf(Core.user("team-a-${Core.uid()}"), Core.user("team-b-${Core.uid()}"))
        for (user in listOf(a, b)) Core.stores.createOrUpdateStorePermission(StorePermission(user.id, org.id, store.id))
        users.createOrUpdateUserDesktopFeature(a.id, store.id, CHECK_INS)
        users.createOrUpdateUserDesktopFeature(a.id, other.id, BUYBACK)
        // The last argument skips rows: offset 1 leaves only b, while a limit of 1 further down
        // returns only a.
        assertEquals(listOf(a.id, b.id), users.getUsersByStore(store.id, 10, 0).map { it.id })
        assertEquals(listOf(b.id), users.getUsersByStore(store.id, 10, 1).map { it.id })
        // getUsersByStore reports the desktop features of a across all stores, including BUYBACK
        // from the other store; getStoreTeamMembers below limits them to this store and gives b
        // none.
        assertEquals(listOf(CHECK_INS, BUYBACK), users.getUsersByStore(store.id, 1, 0).single().featurePermission)
        val team = users.getStoreTeamMembers(store.id, org.id)
        assertEquals(listOf(listOf(CHECK_INS), listOf()), team.map { it.featurePermission })
        // Team members are scoped by organization, so the wrong organization gives an empty list.
        assertEquals(emptyList<String>(), users.getStoreTeamMembers(store.id, org.id + 1).map { it.id })
        // The review is answered by b, so b is the only user reported for this store and none is
        // reported for the other.
        StandIn.graphql("mutation { insertOrUpdateReviewReview(input: {id: \"rv-${Core.uid()}\", storeId: ${store.id}, reviewDate: \"2030-01-01T00:00:00Z\", " +
            "type: \"INTERNAL\", reviewerName: \"Zed\", answeredBy: \"USER\", userAnsweredId: \"${b.id}\"}) { clientMutationId } }")
        assertEquals(listOf(b.id), users.getUserAnsweredReviews(store.id).map { it.id })
        assertEquals(emptyList<String>(), users.getUserAnsweredReviews(other.id).map { it.id })

        // updateUsersAsStoreOwners marks b as a store owner; setUserStoreOwnership then clears it
        // and returns the updated user.
        users.updateUsersAsStoreOwners()
        assertEquals(true, users.getUserById(b.id)!!.isStoreOwner)
        assertEquals(false, users.setUserStoreOwnership(b.id, false)!!.isStoreOwner)
        // Owners are read in pages of 500 until an empty page comes back, so a and b are looked up
        // among all owners; page is declared in the do body yet is visible to the while condition.
        val owners = buildList {
            var offset = 0
            do { val page = users.getUsersStoreOwner(500, offset).map { it.id }; addAll(page); offset += 500 } while (page.isNotEmpty())
        }
        assertTrue(a.id in owners && b.id !in owners)
    }

    @Test
    fun `sets, reads and deletes desktop features`(): Unit = runBlocking {
        val store = Core.store(Core.organization().id)
        val user = Core.user()
        users.createOrUpdateUserDesktopFeature(user.id, store.id, DIAGNOSTICS)
        users.createOrUpdateUserDesktopFeature(user.id, store.id, CHECK_INS)
        // A repeated CHECK_INS write must not add a duplicate, and the list reads back as
        // CHECK_INS then DIAGNOSTICS regardless of insertion order.
        users.createOrUpdateUserDesktopFeature(user.id, store.id, CHECK_INS)
        assertEquals(listOf(CHECK_INS, DIAGNOSTICS).map { FeaturePermission(store.id, it) }, users.getUserFeaturePermissions(store.id, user.id))
        users.deleteUserDesktopFeature(user.id, store.id, CHECK_INS)
        // Deleting BUYBACK, which was never granted, is expected to leave the rest untouched
        // without error.
        users.deleteUserDesktopFeature(user.id, store.id, BUYBACK)
        assertEquals(listOf(FeaturePermission(store.id, DIAGNOSTICS)), users.getUserFeaturePermissions(store.id, user.id))
        assertEquals(listOf(DIAGNOSTICS), users.getUserById(user.id)!!.featurePermission)
    }

    /**
     * An invite starts active with no user created; verification checks it against an organization
     * and stops passing once the invite is accepted.
     */
    @Test
    fun `invites to a store, verifies and accepts the invitation`(): Unit = runBlocking {
        val org = Core.organization()
        val store = Core.store(org.id)
        val id = "inv-${Core.uid()}"
        val email = "$id@example.com"
        users.createUserInvite(id, email, store.id, listOf(CHECK_INS, BUYBACK))
        val invite = users.getUserStoreInvite(id)!!
        assertEquals(listOf(store.id, listOf(CHECK_INS, BUYBACK), true, false), listOf(invite.storeId, invite.featurePermissions, invite.active, invite.userCreated))
        assertEquals(id, users.getUserStoreInviteByEmail(email)!!.id)
        assertTrue(users.verifyUserInvitation(email, org.id))
        assertFalse(users.verifyUserInvitation(email, org.id + 1))
        // updateUserStoreInvitePermissions replaces the whole feature list rather than adding to
        // it.
        assertEquals(listOf(DIAGNOSTICS), users.updateUserStoreInvitePermissions(id, listOf(DIAGNOSTICS))!!.featurePermissions)
        assertEquals(true, users.acceptUserStoreInvite(id)!!.userCreated)
        // Acceptance sets userCreated, after which the same email no longer verifies for the
        // organization.
        assertFalse(users.verifyUserInvitation(email, org.id))
        assertEquals(false, users.updateUserStoreInvite(id, false)!!.active)
        assertNull(users.getUserStoreInvite("none-$id"))
    }
}
