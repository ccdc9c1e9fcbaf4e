/*
 * Exercises LeadsClient on leads that one store books for a customer at a repair shop of the same
 * organization. Booked builds that setting anew for each test: organization, booking store, repair
 * shop, customer, device brand and model, and then two leads, the second with only a device type
 * and an issue. Searches and summaries use a window from one hour before to one hour after the
 * instance was made, passed to the client as end then start. Tests check leads by order, text,
 * status filters, paging and per-role views, and the counts each summary gives.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.apiclient.core.Core
import com.lantenix.apiclient.core.CustomerClient
import com.lantenix.apiclient.device.DeviceClient
import com.lantenix.client.model.checkin.CheckinFeatureTypes.CHECK_INS
import com.lantenix.client.model.checkin.CreateLead
import com.lantenix.client.model.checkin.LeadsSummary
import com.lantenix.client.model.core.Customer
import com.lantenix.client.model.device.DeviceTypes.SMARTPHONE
import com.lantenix.client.model.leads.LeadStatuses.CHECKED_IN
import com.lantenix.client.model.leads.LeadStatuses.CREATED
import com.lantenix.client.model.leads.LeadStatuses.EXPIRED
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.random.Random
import kotlin.time.Duration.Companion.hours

/** LeadsClient's jobs: two leads a store books for its customer at a repair shop of its organization. */
class LeadsClientTest {
    private val api = GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token"))
    private val client = LeadsClient(api)
    /**
     * Suffix that makes names such as "Repair $u", "Ann $u" and "Brand $u" unique to this
     * instance, so text searches find only its rows.
     */
    private val u = Random.nextInt(1, Int.MAX_VALUE)
    /**
     * The window spans the leads' creation; the client methods take its end before its start.
     */
    private val from = Clock.System.now() - 1.hours
    private val to = Clock.System.now() + 1.hours

    /**
     * Properties run in declaration order at construction, each blocking on its suspend call, so
     * the leads are made only after the customer, brand and model they refer to exist.
     */
    private inner class Booked {
        val organization = runBlocking { Core.organization().id }
        val store = runBlocking { Core.store(organization) }
        /**
         * The repair shop is a second store of the same organization; leads name it as repair shop
         * while being booked from store.
         */
        val shop = runBlocking { Core.store(organization, "Repair $u") }
        /**
         * The !! fails the test at once if the customer create returns null.
         */
        val customer = runBlocking { CustomerClient(api).createCustomer(Customer(0, store.id, "Ann $u", "+1", "555$u", "ann@example.com"))!! }
        val devices = DeviceClient(api)
        val brand = runBlocking { devices.createOrUpdateDeviceBrand(0, "Brand $u") }
        val model = runBlocking { devices.getDeviceModel(devices.createOrUpdateDeviceModel(0, "SMARTPHONE", brand, "Phone $u", 1))!! }
        /**
         * The first lead carries every optional field, including the time to, the IMEI text and
         * the notes "call first".
         */
        val first = runBlocking { client.createLead(CreateLead(store.id, organization, customer.id, shop.id, SMARTPHONE, brand, model.id, "IMEI$u", "cracked screen", to, "call first")) }
        /**
         * The second lead has no brand, model, IMEI or notes, only the issue text "battery" that a
         * later search targets.
         */
        val second = runBlocking { client.createLead(CreateLead(store.id, organization, customer.id, shop.id, SMARTPHONE, deviceIssues = "battery")) }
    }

    @Test
    fun `a lead is created and its check-in recorded`(): Unit = runBlocking {
        val booked = Booked()
        val lead = booked.first
        // Each expected value is paired with the field read from the returned lead: a new lead is
        // CREATED and comes back with its customer, store, shop, brand name, model and notes
        // filled in.
        assertEquals(listOf(CREATED, booked.customer, booked.store.id, booked.shop.id, "Brand $u", booked.model, "call first"),
            listOf(lead.status, lead.customer, lead.store?.id, lead.repairShop?.id, lead.deviceBrand?.name, lead.deviceModel, lead.notes))
        client.createLeadCheckIn(lead.id, CHECKED_IN, "checkin-$u")
        // A check-in changes only status and checkInId; every other field equals the lead as
        // created.
        assertEquals(lead.copy(status = CHECKED_IN, checkInId = "checkin-$u"), client.getLead(lead.id))
        // An id no lead has gives null.
        assertNull(client.getLead(Int.MAX_VALUE))
        // A lead read back without its customer fails the create, whatever the cause.
        assertThrows<IllegalArgumentException> {
            // Neither a customer nor a repair shop is given here.
            runBlocking { client.createLead(CreateLead(booked.store.id, booked.organization, null, null, SMARTPHONE)) }
        }
    }

    @Test
    fun `leads are found by store, repair shop, manager and text, page by page`() = runBlocking {
        val booked = Booked()
        val (first, second) = booked.first to booked.second
        client.createLeadCheckIn(first.id, CHECKED_IN, "checkin-$u")
        // Arguments are store, text, statuses, end, start, limit 10 and offset 0; an empty text
        // and status list filter nothing, and the newer lead comes first.
        val found = client.getLeads(booked.store.id, "", listOf(), to, from, 10, 0)
        assertEquals(listOf(second.id, first.id), found.map { it.id })
        // found[1] is the first lead, shown with its check-in status and its joined customer,
        // shop, brand, model and store.
        assertEquals(listOf(CHECKED_IN, SMARTPHONE, "Ann $u", booked.shop.id, "Brand $u", "Phone $u", booked.store.id),
            found[1].let { listOf(it.status, it.deviceType, it.customer.name, it.repairShop?.id, it.deviceBrand?.name, it.deviceModel?.name, it.store?.id) })
        // Limit 1 at offset 1 returns just the older lead.
        assertEquals(listOf(first.id), client.getLeads(booked.store.id, "", listOf(), to, from, 1, 1).map { it.id })
        // "BATTERY" matches the second lead's issue "battery" regardless of case.
        assertEquals(listOf(second.id), client.getLeads(booked.store.id, "BATTERY", listOf(), to, from, 10, 0).map { it.id })
        // The IMEI text picks the first lead, whose CHECKED_IN status is in the filter list.
        assertEquals(listOf(first.id), client.getLeads(booked.store.id, "IMEI$u", listOf(CHECKED_IN, EXPIRED), to, from, 10, 0).map { it.id })
        // A window that ends an hour ago holds neither lead.
        assertEquals(listOf<Any>(), client.getLeads(booked.store.id, "", listOf(), from, from - 1.hours, 10, 0))

        // The repair shop's view searches by the lowercased customer name and returns both leads,
        // only the first with a check-in id.
        val atShop = client.getLeadsRepairStore(booked.shop.id, "ann $u", listOf(), to, from, 10, 0)
        assertEquals(listOf(second.id to null, first.id to "checkin-$u"), atShop.map { it.id to it.checkInId })
        assertEquals(listOf(second.id, first.id), client.getLeadsManager(booked.organization, "", listOf(), listOf(), to, from, 10, 0).map { it.id })
        // Filtering by the shop's id gives nothing, since both leads were booked from the other
        // store.
        assertEquals(listOf<Any>(), client.getLeadsManager(booked.organization, "", listOf(booked.shop.id), listOf(), to, from, 10, 0))
    }

    @Test
    fun `lead summaries count created, checked-in and expired leads`() = runBlocking {
        val booked = Booked()
        client.createLeadCheckIn(booked.first.id, CHECKED_IN, "checkin-$u")
        client.createLeadCheckIn(booked.second.id, EXPIRED, "")
        // Of the two leads one is checked in and one expired, giving 2, 1 and 1.
        val summary = LeadsSummary(2, 1, 1)
        // The boost summary counts by booking store and the repair summary by repair shop; both
        // see the same two leads.
        assertEquals(summary, client.getBoostLeadsSummary(booked.store.id, to, from))
        assertEquals(summary, client.getRepairLeadsSummary(booked.shop.id, to, from))
        // The shop booked no leads, so its boost summary is all zero.
        assertEquals(LeadsSummary(0, 0, 0), client.getBoostLeadsSummary(booked.shop.id, to, from))
        assertEquals(summary, client.getLeadsSummaryManager(booked.organization, to, from))
        // Limiting the manager summary to the booking store keeps both leads; limiting it to the
        // shop drops both.
        assertEquals(summary, client.getLeadsSummaryManager(booked.organization, to, from, listOf(booked.store)))
        assertEquals(LeadsSummary(0, 0, 0), client.getLeadsSummaryManager(booked.organization, to, from, listOf(booked.shop)))
    }

    @Test
    fun `repair shops are the stores with check-ins, lead stores are searched by name`() = runBlocking {
        val organization = Core.organization().id
        val shop = Core.store(organization, "Repair $u")
        val store = Core.store(organization, "Front $u")
        // Giving the shop the CHECK_INS feature is what places it among repair stores; the front
        // store is given none.
        CheckinFeaturesClient(api).insertOrUpdateStorePermissions(shop.id, listOf(CHECK_INS))
        val repairShops = client.getLeadRepairStores().map { it.id }
        assertTrue(shop.id in repairShops && store.id !in repairShops)
        // The name search ignores case: "repair" finds "Repair $u" but not "Front $u".
        assertEquals(listOf(shop.id), client.searchLeadStores(organization, "repair", 10, 0).map { it.id })
        // An empty text returns both stores of the organization, the front store first.
        assertEquals(listOf(store.id, shop.id), client.searchLeadStores(organization, "", 10, 0).map { it.id })
    }
}
