/*
 * Tests CheckinFeaturesClient against the StandIn server, on new organizations and stores made
 * through Core. It covers granting store features all or nothing, replacing them, and reading them
 * back across several pages.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.apiclient.core.Core
import com.lantenix.client.model.checkin.CheckinFeatureTypes.*
import com.lantenix.client.model.core.FeaturePermission
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class CheckinFeaturesClientTest {
    private val client = CheckinFeaturesClient(GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token")))

    /**
     * The set of features granted to one store, picked out of all the permissions read.
     */
    private fun grants(all: List<FeaturePermission>, storeId: Int) = all.filter { it.storeId == storeId }.map { it.feature }.toSet()

    @Test
    fun `store features are granted and read back`() = runBlocking {
        val organization = Core.organization().id
        val a = Core.store(organization).id
        val b = Core.store(organization).id
        client.createStorePermission(FeaturePermission(a, CHECK_INS))
        // All or nothing: one feature granted already leaves the others out too.
        assertFalse(client.insertAllOrNothingPermissionsStore(a, listOf(BUYBACK, CHECK_INS)))
        // Store b has no features yet, so both are granted.
        assertTrue(client.insertAllOrNothingPermissionsStore(b, listOf(BUYBACK, REVIEWS)))
        // The failed insert left store a with only CHECK_INS.
        assertEquals(setOf(CHECK_INS), grants(client.getAllStoreFeaturesPermissions(), a))
        // Insert or update leaves exactly the features given.
        assertTrue(client.insertOrUpdateStorePermissions(a, listOf(DIAGNOSTICS, REVIEWS)))
        // DIAGNOSTICS is already granted, yet this still reports success, and the read below shows
        // no duplicate.
        assertTrue(client.createOrUpdateDesktopFeaturePermission(a, DIAGNOSTICS))

        val all = client.getAllStoreFeaturesPermissions()
        assertEquals(setOf(DIAGNOSTICS, REVIEWS), grants(all, a))
        assertEquals(setOf(BUYBACK, REVIEWS), grants(all, b))
        // Both stores have REVIEWS, so both ids are among the stores with that feature.
        assertTrue(client.getAllStoresReviewsFeature().containsAll(listOf(a, b)))
    }

    @Test
    fun `all features are read in pages of 500`() = runBlocking {
        val organization = Core.organization().id
        // 130 stores with 4 features each make 520 rows, more than one page of 500, so the read
        // must fetch a second page.
        val stores = List(130) { Core.store(organization).id }
        stores.forEach { client.insertOrUpdateStorePermissions(it, listOf(CHECK_INS, BUYBACK, DIAGNOSTICS, REVIEWS)) }
        val all = client.getAllStoreFeaturesPermissions()
        // No row is read twice across pages.
        assertEquals(all.size, all.toSet().size)
        stores.forEach { assertEquals(setOf(CHECK_INS, BUYBACK, DIAGNOSTICS, REVIEWS), grants(all, it)) }
    }
}
