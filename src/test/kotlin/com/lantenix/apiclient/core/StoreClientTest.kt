/*
 * Runs store operations end to end through the store client reached as Core.stores, checking each
 * write by reading it back. Each test builds its own organization, stores and users through Core
 * helpers, so the ids it asserts on are ones it created itself. List results are compared as exact
 * id sequences, which fixes the order each query is expected to return. Some rows have no writer
 * on the store client: feature permissions and till counts are written first through raw GraphQL
 * mutations, invites through UserClient, and then read through the store client.
 */
package com.lantenix.apiclient.core

import com.lantenix.apiclient.StandIn.graphql
import com.lantenix.apiclient.core.Core.stores
import com.lantenix.apiclient.payment.PaymentClient
import com.lantenix.client.model.checkin.CheckinFeatureTypes.BUYBACK
import com.lantenix.client.model.checkin.CheckinFeatureTypes.CHECK_INS
import com.lantenix.client.model.checkin.CheckinFeatureTypes.DIAGNOSTICS
import com.lantenix.client.model.core.FeaturePermission
import com.lantenix.client.model.core.HourMeridianTypes.AM
import com.lantenix.client.model.core.HourMeridianTypes.PM
import com.lantenix.client.model.core.Store
import com.lantenix.client.model.core.StoreExpensesTypes.EXPENSE
import com.lantenix.client.model.core.StoreHolidayHour
import com.lantenix.client.model.core.StoreHolidayHoursTypes.CLOSED
import com.lantenix.client.model.core.StoreHolidayHoursTypes.CUSTOM
import com.lantenix.client.model.core.StoreHolidayTypes.FIXED
import com.lantenix.client.model.core.StoreHolidayTypes.RELATIVE
import com.lantenix.client.model.core.StoreHour
import com.lantenix.client.model.core.StorePermission
import com.lantenix.client.model.core.StorePrinterSettings
import com.lantenix.client.model.payment.StoreCashDrawer
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StoreClientTest {
    /**
     * Checks three things: upserts keyed on an external id, the defaults of a new store, and each
     * single-field update.
     */
    @Test
    fun `saves and edits stores`(): Unit = runBlocking {
        val org = Core.organization()
        val us = Core.us()
        val mysql = Core.mysqlId()
        // Both createOrUpdateStore calls carry the same mysqlId, so the second is expected to
        // update the first row and return its id rather than insert.
        val id = stores.createOrUpdateStore(Store(0, org.id, "Before", country = us, mysqlId = mysql))
        assertEquals(id, stores.createOrUpdateStore(Store(0, org.id, "After", country = us, mysqlId = mysql, postalCode = "10001")))
        val saved = stores.getStore(id)!!
        // A store created without taxes or language is expected to read back with 0.0 taxes,
        // language en and the country code of the us country row.
        assertEquals(listOf("After", "10001", 0.0, "en", "US"), listOf(saved.name, saved.postalCode, saved.taxes, saved.language, saved.country?.code))
        // The firebaseId carries a fresh uid, so the first call here should insert and the second,
        // with the same firebaseId, should update that row and return its id.
        val fromFirebase = Store(0, org.id, "Firebase", country = us, firebaseId = "fb-${Core.uid()}")
        val firebaseId = stores.createOrUpdateStoreFromFirebase(fromFirebase)
        assertEquals(firebaseId, stores.createOrUpdateStoreFromFirebase(fromFirebase.copy(name = "Firebase 2")))
        assertEquals("Firebase 2", stores.getStore(firebaseId)!!.name)
        val state = StatesClient(Core.api).selectOrCreateState("TX", "Texas", "US")
        // The city name carries a uid so this test works with a city of its own.
        val city = CitiesClient(Core.api).selectOrCreateCity("Austin ${Core.uid()}", "TX", "Texas", "US")
        // updateStore takes the whole copied Store and returns the stored result, which is
        // compared field by field below.
        val edited = stores.updateStore(saved.copy(name = "Edited", city = city, state = state, address2 = "Suite 2", twilioAccountId = "AC1"))
        assertEquals(listOf("Edited", city, state, "Suite 2", "AC1"), listOf(edited.name, edited.city, edited.state, edited.address2, edited.twilioAccountId))
        // updateStoreTaxes and createOrUpdateStorePrinterSettings return nothing checked here, so
        // their effect is verified through a fresh getStore.
        stores.updateStoreTaxes(id, 7.5)
        assertEquals("ext-1", stores.updateStoreExternalId(id, "ext-1").externalId)
        assertEquals(true, stores.updateStoreTwilioAccountVerified(id, true)!!.twilioAccountVerified)
        stores.createOrUpdateStorePrinterSettings(StorePrinterSettings(id, true, null, "No refunds"))
        val reread = stores.getStore(id)!!
        // The printer settings were written with a null third field and are expected back with an
        // empty string there, so equality with the written object would fail.
        assertEquals(listOf(7.5, StorePrinterSettings(id, true, "", "No refunds")), listOf(reread.taxes, reread.printerSettings))
    }

    /**
     * Lookups are checked on two stores of one organization: a, made through Core.store, and b,
     * made through createOrUpdateStore with a mysqlId.
     */
    @Test
    fun `finds stores by id, sql id, organization, user, external ids and name`(): Unit = runBlocking {
        val org = Core.organization()
        val a = Core.store(org.id, "Alpha ${Core.uid()}")
        val mysql = Core.mysqlId()
        val b = stores.getStore(stores.createOrUpdateStore(Store(0, org.id, "Beta", country = Core.us(), mysqlId = mysql)))!!
        stores.updateStoreExternalId(a.id, "x-${a.id}")
        stores.updateStoreExternalId(b.id, "y-${b.id}")
        // The result is expected in a-then-b order, not the order requested, and the unknown id -1
        // is dropped without error.
        assertEquals(listOf(a.id, b.id), stores.getStoresById(listOf(b.id, a.id, -1)).map { it.id })
        assertEquals(listOf(b.id), stores.getStoresBySqlId(listOf(mysql)).map { it.id })
        assertEquals(b.id, stores.getStoreByMysqlId(mysql)!!.id)
        assertEquals(listOf(a.id, b.id), stores.getStoresByOrganizationId(org.id).map { it.id })
        // External ids are scoped by organization: the same external id under org.id + 1 finds
        // nothing.
        assertEquals(a.id, stores.getStoreByExternalId(org.id, "x-${a.id}")!!.id)
        assertNull(stores.getStoreByExternalId(org.id + 1, "x-${a.id}"))
        assertEquals(listOf(a.id, b.id), stores.getStoresByExternalIds(org.id, listOf("x-${a.id}", "y-${b.id}")).map { it.id })
        // The name of a carries a uid, so the name search should match a alone.
        assertEquals(listOf(a.id), stores.getStoresBatch(a.name, 10, 0).map { it.id })
        assertTrue(stores.getStores().map { it.id }.containsAll(listOf(a.id, b.id)))
        // Only b should appear among stores lacking a timezone; the assertion expects a to have
        // one.
        val noZone = stores.getStoresWithoutTimezone().map { it.id }
        assertTrue(b.id in noZone && a.id !in noZone)
        val user = Core.user()
        // getStoresByUser sees b only after the user is granted permission on it; a stays out
        // because no permission was made for it.
        assertTrue(stores.createOrUpdateStorePermission(StorePermission(user.id, org.id, b.id)))
        assertEquals(listOf(b.id), stores.getStoresByUser(user.id).map { it.id })
        assertNull(stores.getStore(-1))
    }

    /**
     * Store hours are upserted per store and day, and holidays carry either a fixed month and day
     * or a week and weekday within a month.
     */
    @Test
    fun `sets opening hours and keeps holidays`(): Unit = runBlocking {
        val org = Core.organization()
        val a = Core.store(org.id)
        val b = Core.store(org.id)
        stores.createOrUpdateStoreHour(StoreHour(storeId = a.id, day = 1, isOpen = true, opensAtHour = 9, opensAtMinutes = 30, opensAtMeridian = AM, closesAtHour = 5, closesAtMinutes = 0, closesAtMeridian = PM))
        // Same store and day as the previous call, so this row is expected to replace the earlier
        // hours rather than add a second row for day 1.
        stores.createOrUpdateStoreHour(StoreHour(storeId = a.id, day = 1, isOpen = true, opensAtHour = 10, opensAtMinutes = 0, opensAtMeridian = AM, closesAtHour = 6, closesAtMinutes = 15, closesAtMeridian = PM))
        stores.createOrUpdateStoreHour(StoreHour(storeId = b.id, day = 0, isOpen = false, opensAtHour = 0, opensAtMinutes = 0, opensAtMeridian = AM, closesAtHour = 0, closesAtMinutes = 0, closesAtMeridian = AM))
        val monday = StoreHour(storeId = a.id, day = 1, isOpen = true, opensAtHour = 10, opensAtMinutes = 0, opensAtMeridian = AM, closesAtHour = 6, closesAtMinutes = 15, closesAtMeridian = PM)
        assertEquals(listOf(monday), stores.getStoreHours(a.id))
        // Hours of both stores come back in store order, one row each, since the second write for
        // a replaced its first.
        assertEquals(listOf(a.id, b.id), stores.getStoreHoursByStores(listOf(a.id, b.id)).map { it.storeId })
        assertEquals(listOf(monday), stores.getStore(a.id)!!.storeHours)

        val closed = stores.createStoreHoliday(StoreHolidayHour(0, a.id, "New Year", FIXED, CLOSED, month = 1, day = 1))
        // A CLOSED holiday given no times is expected back with opensAtMeridian defaulted to AM
        // while opensAtHour stays null.
        assertEquals(listOf(AM, null), listOf(closed.opensAtMeridian, closed.opensAtHour))
        val thanksgiving = StoreHolidayHour(0, a.id, "Thanksgiving", RELATIVE, CUSTOM, month = 11, week = 4, weekDay = "THURSDAY",
            opensAtHour = 8, opensAtMinutes = 0, opensAtMeridian = AM, closesAtHour = 1, closesAtMinutes = 30, closesAtMeridian = PM)
        val created = stores.createStoreHoliday(thanksgiving)
        // Apart from the generated id, the created holiday should equal the input, so every field
        // of a RELATIVE CUSTOM holiday round-trips.
        assertEquals(thanksgiving.copy(id = created.id), created)
        // The update changes name and closing hour but must keep the weekday and the other fields
        // copied from created.
        val updated = stores.updateStoreHoliday(created.copy(name = "Turkey day", closesAtHour = 2))
        assertEquals(listOf("Turkey day", 2, "THURSDAY"), listOf(updated.name, updated.closesAtHour, updated.weekDay))
        // Holidays are listed in creation order, both through getStoreHolidaysByStore and embedded
        // in getStore.
        assertEquals(listOf(closed, updated), stores.getStoreHolidaysByStore(a.id))
        assertEquals(listOf(closed, updated), stores.getStore(a.id)!!.storeHolidayHours)
        stores.deleteStoreHoliday(closed.id)
        assertEquals(listOf(updated), stores.getStoreHolidaysByStore(a.id))
        // getStoreHolidays spans all stores, so only the presence of this test's remaining holiday
        // is checked.
        assertTrue(stores.getStoreHolidays().any { it.id == updated.id })
    }

    /**
     * Store permissions link a user to a store, and feature permissions are kept per store and per
     * user within a store.
     */
    @Test
    fun `grants store access and features`(): Unit = runBlocking {
        val org = Core.organization()
        val store = Core.store(org.id)
        val user = Core.user()
        val permission = StorePermission(user.id, org.id, store.id)
        assertTrue(stores.createOrUpdateStorePermission(permission))
        // A repeated permission write still returns true and must not create a second row, as the
        // single store listed next shows.
        assertTrue(stores.createOrUpdateStorePermission(permission))
        assertEquals(listOf(store.id), stores.getStorePermissions(user.id).map { it.id })
        // The large first argument is meant to fetch enough rows to include this permission among
        // all others.
        assertTrue(permission in stores.getStorePermissionsBatch(100_000, 0))
        stores.deleteStorePermission(permission)
        assertEquals(emptyList<Store>(), stores.getStorePermissions(user.id))

        // Two aliased fields in one mutation create DIAGNOSTICS and CHECK_INS feature permissions
        // for the store; the aliases a and b let the same field appear twice.
        graphql("mutation { a: createCheckinFeaturePermission(input: {checkinFeaturePermission: {storeId: ${store.id}, feature: DIAGNOSTICS}}) { clientMutationId } " +
            "b: createCheckinFeaturePermission(input: {checkinFeaturePermission: {storeId: ${store.id}, feature: CHECK_INS}}) { clientMutationId } }")
        // Features come back as CHECK_INS then DIAGNOSTICS, not in insertion order.
        assertEquals(listOf(CHECK_INS, DIAGNOSTICS), stores.getStoreFeatures(store.id))
        assertTrue(stores.getStoreFeaturePermissionsBatch(100_000, 0).containsAll(listOf(FeaturePermission(store.id, CHECK_INS), FeaturePermission(store.id, DIAGNOSTICS))))

        // The second call replaces the user's feature set for the store instead of adding to it,
        // leaving only DIAGNOSTICS.
        assertTrue(stores.insertOrUpdateUserPermissions(user.id, store.id, listOf(BUYBACK, CHECK_INS)))
        assertTrue(stores.insertOrUpdateUserPermissions(user.id, store.id, listOf(DIAGNOSTICS)))
        assertEquals(listOf(FeaturePermission(store.id, DIAGNOSTICS)), Core.users.getUserFeaturePermissions(store.id, user.id))
    }

    @Test
    fun `lists and deletes store invites`(): Unit = runBlocking {
        val store = Core.store(Core.organization().id)
        Core.users.createUserInvite("inv-${Core.uid()}", "a@example.com", store.id, listOf(CHECK_INS))
        val second = "inv-${Core.uid()}"
        Core.users.createUserInvite(second, "b@example.com", store.id, listOf(BUYBACK, DIAGNOSTICS))
        val invites = stores.getUserStoreInvites(store.id)
        // Invites are listed newest first, so the second one leads, carrying its own feature list.
        assertEquals(listOf("b@example.com", "a@example.com"), invites.map { it.email })
        assertEquals(listOf(BUYBACK, DIAGNOSTICS), invites[0].featurePermissions)
        // deleteStoreInvite takes the invite id, not an email.
        stores.deleteStoreInvite(second)
        assertEquals(listOf("a@example.com"), stores.getUserStoreInvites(store.id).map { it.email })
    }

    /**
     * Review info is a reduced view of a store: its name, the zone of its country and its
     * organization.
     */
    @Test
    fun `reads review snapshots page by page`(): Unit = runBlocking {
        val org = Core.organization()
        val us = Core.us()
        // 501 stores, one past 500, so a listing that stopped at 500 rows would fail the id
        // comparison below.
        val ids = (1..501).map { stores.createOrUpdateStore(Store(0, org.id, "Review $it", country = us)) }
        val first = stores.getStoreReviewInfoById(ids[0])!!
        // The zone id is expected to come from the US country, since these stores get no timezone
        // of their own.
        assertEquals(listOf("Review 1", "America/New_York", org.id), listOf(first.name, first.countryZoneId, first.organizationId))
        assertEquals(ids, stores.getStoresReviewByOrganizationId(org.id).map { it.id })
        // Ids come back in creation order, ids[3] before ids[500], whatever order they were asked
        // in.
        assertEquals(listOf(ids[3], ids[500]), stores.getStoresReviewByStoreIds(listOf(ids[500], ids[3])).map { it.id })
        assertTrue(stores.getAllStoresReview().map { it.id }.containsAll(ids))
        // An organization id that cannot exist yields an empty list, not an error.
        assertEquals(emptyList<Int>(), stores.getStoresReviewByOrganizationId(-1).map { it.id })
    }

    /**
     * Cash drawers are made through PaymentClient, and till counts are written through raw
     * mutations so each can carry its own type and createdOn.
     */
    @Test
    fun `lists cash drawers and the expenses within a period`(): Unit = runBlocking {
        val org = Core.organization().id
        val store = Core.store(org)
        val user = Core.user(firstName = "Cash")
        val drawer = PaymentClient(Core.api).createCashDrawer("Front", "desk", org, store.id)!!.id
        // The new drawer is expected with both flags true, and it is also reported as the store's
        // cashDrawerId.
        assertEquals(listOf(StoreCashDrawer(drawer, true, true, "Front", "desk")), stores.getStoreCashDrawers(store.id))
        assertEquals(drawer, stores.getStore(store.id)!!.cashDrawerId)
        // row builds one createStoreTillCount field; every row has the same amount of -12.5 and
        // differs only in type, time and notes.
        fun row(type: String, at: String, notes: String) = "createStoreTillCount(input: {storeTillCount: {storeId: ${store.id}, cashDrawerId: $drawer, " +
            "moneyInOut: -12.5, expensesType: $type, notes: \"$notes\", userId: \"${user.id}\", createdOn: \"$at\"}}) { clientMutationId }"
        // Four rows are made: two EXPENSE rows inside the queried period, a TILL_COUNT inside it,
        // and an EXPENSE dated after its end.
        graphql("mutation { a: ${row("EXPENSE", "2030-01-02T00:00:00Z", "old")} b: ${row("TILL_COUNT", "2030-01-03T00:00:00Z", "count")} " +
            "c: ${row("EXPENSE", "2030-01-04T00:00:00Z", "new")} d: ${row("EXPENSE", "2030-02-01T00:00:00Z", "later")} }")
        // Trace: the TILL_COUNT row is dropped by type and the later EXPENSE by period, leaving
        // old and new ordered newest first; with 0 as the first paging argument both are returned.
        val expenses = stores.getStoreExpenses(store.id, Instant.parse("2030-01-01T00:00:00Z"), Instant.parse("2030-01-31T00:00:00Z"), 0, 10)
        assertEquals(listOf("new", "old"), expenses.map { it.notes })
        assertEquals(listOf(EXPENSE, -12.5, "Cash Lee", user.id, drawer), expenses[0].let { listOf(it.expensesType, it.moneyInOut, it.userFullName, it.userId, it.cashDrawerId) })
        // With 1 as the first paging argument the first row, new, is skipped, so that argument
        // acts as an offset.
        assertEquals(listOf("old"), stores.getStoreExpenses(store.id, Instant.parse("2030-01-01T00:00:00Z"), Instant.parse("2030-01-31T00:00:00Z"), 1, 10).map { it.notes })
    }
}
