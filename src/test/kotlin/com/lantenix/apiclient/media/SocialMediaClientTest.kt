/*
 * Exercises the social media client against a live GraphileApiClient by writing accounts, pages,
 * account-page links, store configs and auth challenge codes, then reading them back. Each test
 * instance draws a random UUID key and appends it to every id and name it writes, so lookups and
 * name filters only match this run's rows. The account and page helpers create a row and return
 * the id the client gives back, and later calls in the same test reference that id. Each test
 * checks an upsert or update only after the create it overwrites, so the order of calls matters.
 */
package com.lantenix.apiclient.media

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.apiclient.social.media.SocialMediaClient
import com.lantenix.client.model.review.ReviewBusinessTypes
import com.lantenix.client.model.socialMedia.SocialMediaAccount
import com.lantenix.client.model.socialMedia.SocialMediaAuthChallengeCode
import com.lantenix.client.model.socialMedia.SocialMediaConfigStore
import com.lantenix.client.model.socialMedia.SocialMediaPage
import com.lantenix.client.model.socialMedia.SocialMediaPageStatus.ACTIVE
import com.lantenix.client.model.socialMedia.SocialMediaPageStatus.INACTIVE
import com.lantenix.client.model.socialMedia.SocialMediaType.GOOGLE
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.UUID
import kotlin.random.Random

class SocialMediaClientTest {
    private val client = SocialMediaClient(GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token")))
    /**
     * JUnit 5 builds a new instance for each test method by default, so each test gets its own
     * key.
     */
    private val key = UUID.randomUUID().toString()
    private val time = Instant.parse("2030-01-01T00:00:00Z")

    /**
     * The default id ties the account to this test's key, and the page helper does the same
     * through its address.
     */
    private suspend fun account(id: String = "acc-$key") =
        client.createAccount(SocialMediaAccount(id, "t1", "a@b.c", "r1", GOOGLE, isActive = true))

    private suspend fun page(id: String, name: String) =
        client.createPage(SocialMediaPage(id, name, "Main St $key", GOOGLE))

    @Test
    fun `creates, updates and upserts accounts with their tokens`() = runBlocking {
        val id = account()
        // updateAccount returns the id of the row it changed, which must equal the id it was
        // given.
        assertEquals(id, client.updateAccount(SocialMediaAccount(id, "t2", "x@b.c", "r2", GOOGLE, lastTokenDate = time, isActive = true)))
        val updated = client.getSocialMediaAccountById(id)!!
        assertEquals(listOf("t2", "x@b.c", "r2"), listOf(updated.token, updated.email, updated.refreshToken))
        // Email is null here, but only token and lastTokenDate are read back, so what the upsert
        // does to an existing email is not checked.
        val upserted = SocialMediaAccount(id, "t3", null, "r3", GOOGLE, name = "Shop", lastTokenDate = time, isActive = true)
        assertEquals(id, client.createOrUpdateSocialMediaAccount(upserted))
        assertEquals(listOf("t3", time), client.getSocialMediaAccountById(id)!!.let { listOf(it.token, it.lastTokenDate) })
        // A new id makes this upsert create a second row, and its returned id is used in the next
        // lookup.
        val other = client.createOrUpdateSocialMediaAccount(upserted.copy(id = "new-$key"))
        // "missing" matches no row and is simply left out; the ids are compared as a set, so the
        // order of the result does not matter.
        assertEquals(setOf(id, other), client.getSocialMediaAccountsByIds(listOf(id, other, "missing")).map { it.id }.toSet())
        assertNull(client.getSocialMediaAccountById("missing-$key"))
    }

    @Test
    fun `keeps pages, their accounts and their stores`() = runBlocking {
        val accountId = account()
        val first = page("p1-$key", "Alpha $key")
        page("p2-$key", "Beta $key")
        // Renaming the first page to "Gamma" is what lets the text filter further down find
        // exactly that page.
        client.updatePage(SocialMediaPage(first, "Gamma $key", "Side St", GOOGLE))
        assertEquals("Side St", client.getSocialMediaPage(first)!!.address)
        client.createOrUpdateSocialMediaPage(SocialMediaPage("p3-$key", "Delta $key", "Old Rd", GOOGLE, placeId = "pl"))
        // This second upsert passes no placeId, and the read-back shows placeId null, so the
        // upsert overwrites the field rather than keeping the earlier value.
        client.createOrUpdateSocialMediaPage(SocialMediaPage("p3-$key", "Delta $key", "New Rd", GOOGLE, businessType = ReviewBusinessTypes.RETAIL))
        assertEquals(listOf("New Rd", null), client.getSocialMediaPage("p3-$key")!!.let { listOf(it.address, it.placeId) })
        // The first id appears twice in the input, yet only three pages come back, one per
        // distinct id.
        assertEquals(3, client.getPagesByIds(listOf(first, "p2-$key", "p3-$key", first)).size)
        client.createOrUpdateSocialMediaAccountPage(accountId, first, INACTIVE)
        client.createOrUpdateSocialMediaAccountPage(accountId, "p2-$key", ACTIVE)
        // Linking the same account and page again changes the existing link's status from INACTIVE
        // to ACTIVE instead of adding a row, which is why exactly two links remain.
        client.createOrUpdateSocialMediaAccountPage(accountId, first, ACTIVE)
        assertEquals(listOf(ACTIVE, ACTIVE), client.getSocialMediaAccountsByIds(listOf(accountId)).single().pagesAccount.map { it.status })
        val store = Random.nextInt(1, Int.MAX_VALUE)
        client.createSocialMediaConfigStore(SocialMediaConfigStore(accountId, store, first, ACTIVE))
        // Only the renamed first page matches "Gamma", and the store assigned to it through the
        // config store shows up in its childPageIds.
        val found = client.getSocialMediaPagesWithAssignedStoresBy(accountId, "Gamma", 10, 0).single()
        assertEquals(listOf(first, listOf(store)), listOf(found.id, found.childPageIds))
        // With a null text filter, both pages linked to the account are returned.
        assertEquals(2, client.getSocialMediaPagesWithAssignedStoresBy(accountId, null, 10, 0).size)
    }

    @Test
    fun `creates, updates, upserts and lists store configs`() = runBlocking {
        val accountId = account()
        val pageId = page("p-$key", "Page $key")
        val stores = List(2) { Random.nextInt(1, Int.MAX_VALUE) }
        client.createSocialMediaConfigStore(SocialMediaConfigStore(accountId, stores[0], null, ACTIVE))
        // The update attaches the page and switches the status of the store config created without
        // one.
        client.updateSocialMediaConfigStore(SocialMediaConfigStore(accountId, stores[0], pageId, INACTIVE))
        assertEquals(listOf(pageId, INACTIVE), client.getSocialMediaConfigStoreBy(stores[0])!!.let { listOf(it.pageId, it.status) })
        client.createOrUpdateSocialMediaConfigStore(SocialMediaConfigStore(accountId, stores[1], pageId, ACTIVE))
        // Upserting an existing store id overwrites both fields, so pageId goes back to null and
        // status back to ACTIVE.
        client.createOrUpdateSocialMediaConfigStore(SocialMediaConfigStore(accountId, stores[0], null, ACTIVE))
        assertEquals(listOf(null, ACTIVE), client.getSocialMediaConfigStoreBy(stores[0])!!.let { listOf(it.pageId, it.status) })
        // The store list is passed doubled, but the result is compared as a set, so only presence
        // is checked, not the row count.
        assertEquals(stores.toSet(), client.getSocialMediaConfigStores(stores + stores).map { it.storeId }.toSet())
        // The no-argument call lists every store config, so the result is narrowed to this test's
        // two stores.
        assertEquals(stores.toSet(), client.getSocialMediaConfigStores().map { it.storeId }.filter { it in stores }.toSet())
    }

    @Test
    fun `sets and reads auth challenge codes`() = runBlocking {
        val code = SocialMediaAuthChallengeCode(7, GOOGLE, "code-$key", null, time)
        client.createOrUpdateSocialMediaAuthCode(code)
        // The second call reuses the same code string and only adds authTime, and the read-back
        // equals that copy, so it updated the first row.
        client.createOrUpdateSocialMediaAuthCode(code.copy(authTime = time))
        assertEquals(code.copy(authTime = time), client.getSocialMediaAuthCode("code-$key"))
        assertNull(client.getSocialMediaAuthCode("none-$key"))
    }
}
