/*
 * Covers OrganizationClient: creating and finding organizations by id, uuid, firestoreId and
 * mysqlId, partner lookups, and the user, organization and store links made through store
 * permissions. It also checks how active, organization and paging filters narrow store lists. The
 * last test uses FakeHost canned replies to compare how two clients handle a null permission list.
 */
package com.lantenix.apiclient.core

import com.lantenix.apiclient.FakeHost
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.apiclient.StandIn.graphql
import com.lantenix.client.model.core.Organization
import com.lantenix.client.model.core.OrganizationTypes.PARTNER
import com.lantenix.client.model.core.OrganizationTypes.STANDARD
import com.lantenix.client.model.core.Store
import com.lantenix.client.model.core.StorePermission
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OrganizationClientTest {
    private val organizations = LanteNixCoreClient(Core.api).organization

    @Test
    fun `creates, updates and finds organizations`(): Unit = runBlocking {
        val org = organizations.createOrganization("Acme ${Core.uid()}")
        // A new organization defaults to STANDARD type, allows settings updates, and has the
        // name-in-title and skip-initial-form flags off.
        assertEquals(listOf(STANDARD, true, false, false), listOf(org.type, org.allowUpdateSettings, org.allowNameInTitle, org.checkinSkipInitialForm))
        assertEquals(org, organizations.getOrganization(org.id))
        assertEquals(org, organizations.getOrganizationByUuid(org.uuid))
        assertEquals("logo.png", organizations.updateOrganizationLogoFile(org.id, "logo.png")!!.logoFile)
        // The firestoreId is set with a raw mutation, because the lookup below needs one.
        graphql("mutation { updateOrganization(input: {id: ${org.id}, patch: {firestoreId: \"fs-${org.id}\"}}) { clientMutationId } }")
        assertEquals(org.id, organizations.getOrganizationByFirestoreId("fs-${org.id}")!!.id)
        assertNull(organizations.getOrganizationByFirestoreId("none-${org.id}"))
        val mysql = Core.mysqlId()
        val id = organizations.createOrUpdateOrganization(Organization(0, "", "Legacy ${Core.uid()}", mysqlId = mysql, lastUsed = Instant.parse("2030-01-01T00:00:00Z")))
        // The match is on mysqlId: a second call with the same mysqlId and id 0 returns the first
        // id and renames that row.
        assertEquals(id, organizations.createOrUpdateOrganization(Organization(0, "", "Renamed", mysqlId = mysql)))
        assertEquals(listOf("Renamed", mysql), organizations.getOrganization(id)!!.let { listOf(it.name, it.mysqlId) })
        assertTrue(organizations.getOrganizations().map { it.id }.containsAll(listOf(org.id, id)))
        assertNull(organizations.getOrganization(-1))
    }

    @Test
    fun `finds partner organizations`(): Unit = runBlocking {
        val name = "Partner ${Core.uid()}"
        val id = organizations.createOrUpdateOrganization(Organization(0, "", name, type = PARTNER))
        assertEquals(listOf(id, PARTNER), organizations.getPartnerOrganization(name)!!.let { listOf(it.id, it.type) })
        val standard = Core.organization()
        // A standard organization's name does not match the partner lookup.
        assertNull(organizations.getPartnerOrganization(standard.name))
        val partners = organizations.getPartnerOrganizations().map { it.id }
        assertTrue(id in partners && standard.id !in partners)
    }

    @Test
    fun `links users and organizations through store permissions`(): Unit = runBlocking {
        val (first, second) = listOf(Core.organization(), Core.organization())
        val user = Core.user()
        // Permissions are written for second and then first. The results below still give first,
        // showing they follow organization order, not the order of the permissions.
        for (org in listOf(second, first)) Core.stores.createOrUpdateStorePermission(StorePermission(user.id, org.id, Core.store(org.id).id))
        assertEquals(first.id, organizations.getOrganizationId(user.id))
        assertNull(organizations.getOrganizationId("none-${Core.uid()}"))
        assertEquals(listOf(first, second), organizations.getOrganizationsByUser(user.id))
        // Here the token is the user id, so the lookup uses the calling user's permissions with no
        // user argument.
        assertEquals(first, LanteNixCoreClient(Core.api(user.id)).organization.getOrganizationByPermission())
        assertNull(LanteNixCoreClient(Core.api("none-${Core.uid()}")).organization.getOrganizationByPermission())
        assertEquals(user.id, organizations.getUserByOrganization(second.id)!!.id)
        assertNull(organizations.getUserByOrganization(-1))
    }

    @Test
    fun `lists an organization's and a user's stores`(): Unit = runBlocking {
        val org = Core.organization()
        val other = Core.organization()
        val user = Core.user()
        // A null language comes back as "en".
        val created = organizations.createStore(Store(0, org.id, "Made here", country = Core.us(), language = null, taxes = 8.25))
        assertEquals(listOf("Made here", "en", 8.25, "US"), listOf(created.name, created.language, created.taxes, created.country?.code))
        val closed = Core.store(org.id)
        val elsewhere = Core.store(other.id)
        // A third store in org with no permission for the user.
        Core.store(org.id)
        for ((o, s) in listOf(org to created, org to closed, other to elsewhere)) Core.stores.createOrUpdateStorePermission(StorePermission(user.id, o.id, s.id))
        // Marks closed inactive.
        graphql("mutation { updateStore(input: {id: ${closed.id}, patch: {active: false}}) { clientMutationId } }")
        // The permission list drops the inactive store, while getStoresByUser below keeps it.
        assertEquals(listOf(created.id, elsewhere.id), organizations.getStoresByPermission(user.id).map { it.id })
        assertEquals(listOf(created.id, closed.id, elsewhere.id), organizations.getStoresByUser(user.id).map { it.id })
        assertEquals(listOf(created.id, closed.id), organizations.getStoresByUserAndOrganization(user.id, org.id).map { it.id })
        // The list holds only created and closed, while getAllStoresByOrganization counts all
        // three of org's stores, including the one with no permission.
        assertEquals(listOf(created.id, closed.id), organizations.getStoresByOrganization(org.id).map { it.id })
        // The 1, 1 arguments give the second of the two stores, closed.
        assertEquals(listOf(closed.id), organizations.getStoresByOrganizationWithParams(org.id, 1, 1).map { it.id })
        assertEquals(3, organizations.getAllStoresByOrganization(org.id).size)
    }

    @Test
    fun `a missing permission list fails the organization's store lookup but empties the store client's`(): Unit = runBlocking {
        // The same reply is queued twice, one for each client call below.
        val reply = FakeHost.Reply(200, """{"data":{"storePermissions":null}}""")
        FakeHost(reply, reply).use { host ->
            val api = GraphileApiClient(host.urls, LanteNixAuth.Client("token"))
            // OrganizationClient throws a NullPointerException on a null storePermissions, while
            // StoreClient returns an empty list.
            assertThrows(NullPointerException::class.java) { runBlocking { OrganizationClient(api).getStoresByUser("u") } }
            assertEquals(emptyList<Store>(), StoreClient(api).getStoresByUser("u"))
        }
    }
}
