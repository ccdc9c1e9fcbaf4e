/*
 * Exercises TicketClient across a ticket's life: opening and updates, lines and totals, check-ins
 * with device tests and forms, notification dates, parts, timeline entries, payments, reports and
 * bulk JSON sync. Each instance draws a random store id and a window of one day either side of its
 * creation for date-ranged queries. Helpers build a check-in with an optional form, a manual
 * device test, a ticket line with unit cost 4, a payment row through PaymentClient and a comment
 * entry. Tests write through these and read back through the client's getters, feeds and
 * summaries. Several expected numbers depend on arithmetic done by the service, such as discounts
 * shared over lines before tax, and are traced beside them.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.apiclient.core.Core
import com.lantenix.apiclient.core.CustomerClient
import com.lantenix.apiclient.core.StoreClient
import com.lantenix.apiclient.payment.PaymentClient
import com.lantenix.client.LanteNixClientException
import com.lantenix.client.model.checkin.CheckIn
import com.lantenix.client.model.checkin.CheckInForm
import com.lantenix.client.model.checkin.CheckInTicket
import com.lantenix.client.model.checkin.CheckinDiscountTypes
import com.lantenix.client.model.checkin.CheckinInventoryCategories
import com.lantenix.client.model.checkin.CheckinPaymentStatus
import com.lantenix.client.model.checkin.CheckinTicketStatus
import com.lantenix.client.model.checkin.InventoryItem
import com.lantenix.client.model.checkin.TicketActivityFeed
import com.lantenix.client.model.checkin.TicketContact
import com.lantenix.client.model.checkin.TicketInventoryItem
import com.lantenix.client.model.core.Customer
import com.lantenix.client.model.core.StoreExpensesTypes
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.client.model.device.DeviceTestRating
import com.lantenix.client.model.device.DeviceTestTypes
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.payment.PaymentFacilitatorTypes
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.payment.PaymentTypes
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.UUID
import kotlin.random.Random
import kotlin.time.Duration.Companion.days

/**
 * Each test opens its own tickets in the instance's random store, so exact lists by store hold
 * only that test's rows.
 */
class TicketClientTest {
    private val api = GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token"))
    private val client = TicketClient(api)
    private val store = Random.nextInt(1, Int.MAX_VALUE)
    /**
     * One day before and after creation, wide enough to hold every row a test writes.
     */
    private val since = Clock.System.now() - 1.days
    private val until = Clock.System.now() + 1.days

    /**
     * With form = false no form is attached; the form's location "Shelf A" and problem "Cracked
     * screen" are read back and searched for later.
     */
    private fun newCheckIn(ticketId: Int, form: Boolean = true) = CheckIn(
        id = 0, uuid = UUID.randomUUID().toString(), storeId = store, deviceType = DeviceTypes.SMARTPHONE,
        testType = DeviceTestTypes.MANUAL, status = 1, ticketId = ticketId,
        form = if (form) CheckInForm(0, store, DeviceTypes.SMARTPHONE, "Shelf A", mainProblem = "Cracked screen") else null,
    )

    /**
     * A manual test with no rating unless one is given.
     */
    private fun newTest(rating: DeviceTestRating? = null) =
        DeviceTest.Manual(id = 0, storeId = store, uuid = UUID.randomUUID().toString(), deviceType = DeviceTypes.SMARTPHONE, rating = rating)

    /**
     * Each line is named "Part <price>" with unit cost 4.0 and a tax flag; checkinId ties it to a
     * check-in and itemId to an inventory item.
     */
    private suspend fun line(ticketId: Int, price: Double, quantity: Int, taxed: Boolean, checkinId: Int? = null, itemId: Int? = null) =
        client.createOrUpdateTicketInventoryItem(
            TicketInventoryItem(0, ticketId, "Part $price", quantity, price, 4.0, taxed, store, inventoryItemId = itemId, checkinId = checkinId)
        )

    /** A payment row as the payment client writes it, before a ticket takes it. */
    private suspend fun payment(type: PaymentTypes, amount: Double) = PaymentClient(api).createPayment(
        PaymentFacilitatorTypes.WEPAY, type, amount = amount, currency = "usd", feeAmount = 0.0, feeAmountFacilitator = 0.0,
        organizationId = 1, storeId = store, platformOrigin = PaymentPlatformOriginTypes.WEB, paymentFacilitatorReferenceId = "ref",
    )!!.id

    /**
     * Comment entries carry the current time and an empty user string.
     */
    private fun comment(ticketId: Int, text: String, checkIn: CheckIn? = null) =
        TicketActivityFeed.Comment(0, store, ticketId, Clock.System.now(), "", comment = text, checkIn = checkIn)

    @Test
    fun `a ticket opens with a short code and takes status, discount, payment status and contact`() = runBlocking {
        // 8.25 is the ticket's tax rate, read back as taxes.
        val ticket = client.createTicket(store, 8.25)!!
        // The uuid is a 12-character lowercase hex code rather than a full UUID.
        assertTrue(ticket.uuid.matches(Regex("[0-9a-f]{12}")))
        client.updateTicketsStatus(listOf(ticket.id), CheckinTicketStatus.CLOSED)
        // The payment status update returns the ticket id.
        assertEquals(ticket.id, client.updateCheckinTicketPaymentStatus(ticket.id, CheckinPaymentStatus.INVOICE))
        val discounted = client.updateCheckinTicketDiscount(ticket.id, CheckinDiscountTypes.AMOUNT, 5.0)!!
        assertEquals(CheckinDiscountTypes.AMOUNT to 5.0, discounted.discountType to discounted.discount)
        // Returns the saved contact with its id; sending that id back updates the contact rather
        // than adding one.
        val contact = client.createOrUpdateContact(TicketContact(0, store, "Ana", "+1", "5550100", ticket.id))!!
        assertEquals("Ana B", client.createOrUpdateContact(contact.copy(name = "Ana B"))!!.name)

        val stored = client.getTicket(ticket.id)!!
        assertEquals(listOf(CheckinTicketStatus.CLOSED, CheckinPaymentStatus.INVOICE, 8.25, "Ana B"),
            listOf(stored.status, stored.paymentStatus, stored.taxes, stored.contact?.name))
        // Deleting the contact leaves the ticket with none.
        client.deleteCheckInTicketContact(contact.id)
        assertNull(client.getTicket(ticket.id)!!.contact)

        val uuid = UUID.randomUUID().toString()
        // With id 0 the uuid decides: the second call with the same uuid returns the same id and
        // applies its status and taxes.
        val id = client.createOrUpdateTicket(CheckInTicket(0, uuid, store, CheckinTicketStatus.OPEN, CheckinPaymentStatus.ORDER))!!
        assertEquals(id, client.createOrUpdateTicket(CheckInTicket(0, uuid, store, CheckinTicketStatus.CLOSED, CheckinPaymentStatus.ORDER, taxes = 5.0)))
        // updateCheckinTicket writes a whole ticket copy, here with only the status changed.
        client.updateCheckinTicket(client.getTicket(id)!!.copy(status = CheckinTicketStatus.ARCHIVED))
        assertEquals(CheckinTicketStatus.ARCHIVED to 5.0, client.getTicketByUuid(uuid)!!.let { it.status to it.taxes })
    }

    @Test
    fun `tickets are found by id, uuid, status and search, with line totals after discount and tax`() = runBlocking {
        // 10.0 is the tax rate used in the totals below.
        val ticket = client.createTicket(store, 10.0)!!
        line(ticket.id, 100.0, 1, taxed = true)
        line(ticket.id, 50.0, 2, taxed = false)
        // A 10% discount on the whole ticket, shared over its lines.
        client.updateCheckinTicketDiscount(ticket.id, CheckinDiscountTypes.PERCENT, 10.0)
        // A second ticket with no tax rate, archived so the dashboard leaves it out.
        val archived = client.createTicket(store, null)!!
        client.updateTicketsStatus(listOf(archived.id), CheckinTicketStatus.ARCHIVED)

        // 200 gross, 20 off, 10% tax on the taxed line's 90 after its share: 180 + 9.
        assertEquals(listOf(200.0, 20.0, 9.0, 189.0), client.getTicketTotals(ticket.id).let { listOf(it.subtotal, it.discountTotal, it.taxTotal, it.total) })
        // Only the open ticket is listed, so the count is 1, with the totals traced above.
        val dashboard = client.getTicketsDashboard(store, "", emptyList(), emptyList(), since, until, 10, 0)
        assertEquals(1, dashboard.totalCount)
        assertEquals(listOf(189.0, 200.0), dashboard.results.single().let { listOf(it.total, it.subtotal) })
        // The first six uuid characters and the payment status text "ORDER" still find the ticket.
        assertEquals(ticket.id, client.getTicketsDashboard(store, ticket.uuid.take(6), emptyList(), listOf("ORDER"), since, until, 10, 0).results.single().id)
        // No ticket is invoiced yet.
        assertEquals(0, client.getTicketsDashboard(store, "", emptyList(), listOf("INVOICE"), since, until, 10, 0).totalCount)
        assertEquals(listOf(archived.id), client.getTicketsArchived(store, "", emptyList(), since, until, 10, 0).results.map { it.id })

        assertEquals(ticket.id, client.getTicketByUuid(ticket.uuid)!!.id)
        // The status query spans all stores, so a large page and any() are used.
        assertTrue(client.getTicketsByStatus(CheckinTicketStatus.ARCHIVED, 1000, 0).any { it.id == archived.id })
        val priced = client.getTicketWithPrice(ticket.id)
        assertEquals(200.0 to 2, priced.subtotal to priced.inventoryItems.size)
        // Both tickets appear, the later archived one first.
        assertEquals(listOf(archived.id, ticket.id), client.getTicketsWithPrices(store, 0, 10).map { it.id })
        // Neither ticket has a customer.
        assertEquals(listOf(archived.id, ticket.id), client.getTicketsWithPricesNullCustomer(store, 0, 10).map { it.id })
        assertEquals(listOf(ticket.id), client.getTicketsWithPricesSearch(store, 0, 10, ticket.uuid).map { it.id })
        // Tickets with a customer are opened in a store of the shared organization, where the
        // customer is created.
        val shop = Core.store(Core.organization().id).id
        val customer = CustomerClient(api).createCustomer(Customer(0, shop, "Cleo ${UUID.randomUUID()}", "+1", "5550101", null))!!
        val theirs = List(2) { client.createOrUpdateTicket(CheckInTicket(0, UUID.randomUUID().toString(), shop, CheckinTicketStatus.OPEN, CheckinPaymentStatus.ORDER, customerId = customer.id))!! }
        // Searching by customer name finds both of that customer's tickets; sorting takes order
        // out of the comparison.
        assertEquals(theirs.sorted(), client.getTicketsWithPricesSearch(shop, 0, 10, customer.name).map { it.id }.sorted())
        // A ticket id that does not exist gives zero totals rather than an error.
        assertEquals(listOf(0.0, 0.0), client.getTicketTotals(-1).let { listOf(it.subtotal, it.total) })
    }

    @Test
    fun `a device is registered with its test and form, then read and updated`() = runBlocking {
        val ticket = client.createTicket(store, null)!!
        val checkIn = newCheckIn(ticket.id)
        // Check-in, form, test and rating are written in one call whose result reports success and
        // the new check-in and test ids.
        val created = client.createOrUpdateCheckInTest("user-1", checkIn, newTest(DeviceTestRating(0, store, true, "fine", true)))
        assertTrue(created.success)
        val checkInId = created.checkInId!!

        val stored = client.getCheckIn(checkInId)!!
        assertEquals(listOf(created.testId), stored.tests.map { it.id })
        assertEquals("Cracked screen" to "Shelf A", stored.form!!.mainProblem to stored.form!!.location)
        // A fresh check-in already has a notification record.
        assertNotNull(stored.nextNotifications)
        val feed = client.getTicketActivityFeeds("", store, ticket.id, 0, 10)
        // The feed logs both the check-in and its test.
        assertEquals(setOf("DeviceTest", "CheckInAdded"), feed.map { it::class.simpleName }.toSet())
        // The check-in and test leave the tags "#Check-In" and "#Test", sorted and deduplicated
        // here.
        assertEquals(listOf("#Check-In", "#Test"), client.getTicketHashtags(ticket.id, 0, 10).map { it.tag }.sorted().distinct())

        // The same check-in again: its row is kept, a second test is linked and logged.
        val again = client.createOrUpdateCheckInTest("user-1", stored.copy(id = checkInId), newTest())
        assertEquals(checkInId, again.checkInId)
        assertEquals(2, client.getCheckIn(checkInId)!!.tests.size)
        // Three entries: the check-in added and its two tests.
        assertEquals(3, client.getTicketActivityFeeds("", store, ticket.id, 0, 10).size)
        // A test on a ticket that does not exist fails as a whole.
        assertEquals(false to null, client.createOrUpdateCheckInTest("user-1", newCheckIn(-1), newTest()).let { it.success to it.checkInId })

        assertEquals(listOf(checkInId), client.getCheckInsByTicketId(ticket.id).map { it.id })
        assertEquals("Cracked screen", client.getCheckInsByTicketId(ticket.id).single().form?.mainProblem)
        // The search "SHELF" matches the location "Shelf A" regardless of case.
        assertEquals(listOf(checkInId), client.searchAllCheckinsByTicket("SHELF", ticket.id, store, 10, 0).map { it.id })
        assertEquals(1, client.getTicketCheckins(ticket.id, 0, 10).single().tests.size)
        // Two tests fall in the window; the failed call on ticket -1 added none.
        assertEquals(2, client.getCheckinsDeviceTests(store, since, until, 10, 0).size)

        // The status update returns the updated check-in.
        assertEquals(5, client.updateCheckinStatus(checkInId, 5).status)
        // The location change is logged as one AssetLocation entry from Shelf A to Shelf B,
        // checked below.
        assertEquals("Shelf B", client.updateCheckinLocation("user-1", checkInId, "Shelf B").location)
        // The tag change from "" to "blue" returns the check-in id and is logged as a Tag entry.
        assertEquals(checkInId, client.updateCheckinTag("user-1", store, client.getCheckIn(checkInId)!!, "", "blue"))
        assertEquals("blue", client.getCheckIn(checkInId)!!.tag)
        val entries = client.getTicketActivityFeeds("", store, ticket.id, 0, 10)
        assertEquals("Shelf A" to "Shelf B", entries.filterIsInstance<TicketActivityFeed.AssetLocation>().single().let { it.previousLocation to it.newLocation })
        assertEquals("blue", entries.filterIsInstance<TicketActivityFeed.Tag>().single().newTag)
        client.createOrUpdateDeviceTestRating(created.testId!!, store, false, "scratched")
        assertTrue(client.getBrandsByDeviceType(DeviceTypes.OTHER).all { it.name.isNotEmpty() })
    }

    @Test
    fun `status alerts are scheduled by SMS and e-mail and the check-ins missing one are found`() = runBlocking {
        val ticket = client.createTicket(store, null)!!
        // A random status of 1000 or more keeps status lookups to this test's check-ins.
        val status = Random.nextInt(1000, Int.MAX_VALUE)
        val checkInId = client.createOrUpdateCheckInTest("u", newCheckIn(ticket.id).copy(status = status), newTest()).checkInId!!
        val other = client.createOrUpdateCheckInTest("u", newCheckIn(ticket.id).copy(status = status), newTest()).checkInId!!
        // Two check-ins with that status on one ticket give the ticket once.
        assertEquals(listOf(ticket.id), client.getTicketByCheckinStatus(listOf(status)).map { it.id })
        // Neither check-in is reported as missing a notification right after creation.
        assertEquals(emptyList<Int>(), client.getCheckinsMissingNotificationByStatusIds(listOf(status)).map { it.id })

        val sms = Instant.parse("2030-01-01T10:00:00Z")
        val email = Instant.parse("2030-01-02T10:00:00Z")
        // The first check-in gets an SMS time at creation and an e-mail time by update; the other
        // gets only an SMS time.
        client.createCheckinNotificationDate(checkInId, nextSmsDate = sms)
        client.updateCheckinEmailNotificationDate(checkInId, email)
        client.updateCheckinSmsNotificationDate(other, sms)
        val alerts = client.getCheckIn(checkInId)!!.nextNotifications!!
        assertEquals(sms to email, alerts.nextSmsNotificationDate to alerts.nextEmailNotificationDate)
        // The two check-ins come back in creation order.
        assertEquals(listOf(checkInId, other), client.getCheckInsByStatus(listOf(status), 0, 10).map { it.id })
        assertEquals(sms, client.getCheckInsByStatus(listOf(status), 0, 10)[1].nextNotifications?.nextSmsNotificationDate)
        // The ticket's notification view carries its uuid.
        assertEquals(ticket.uuid, client.getTicketStatusNotification(ticket.id)!!.uuid)
    }

    @Test
    fun `parts are added, costed, read as repairs and invoiced items, and removed`() = runBlocking {
        val ticket = client.createTicket(store, null)!!
        val checkInId = client.createOrUpdateCheckInTest("u", newCheckIn(ticket.id), newTest()).checkInId!!
        val inventory = InventoryClient(api)
        // A tracked item with 5 on shelf and 3 in orders, linked from the second line.
        val screen = inventory.createOrUpdateInventoryItem(InventoryItem(storeId = store, category = CheckinInventoryCategories.PARTS,
            name = "Screen ${UUID.randomUUID()}", trackInventory = true, onShelf = 5, inOrders = 3, unitCost = 4.0, sellingPrice = 10.0, taxable = false))
        val first = line(ticket.id, 30.0, 2, taxed = true, checkinId = checkInId)
        val second = line(ticket.id, 10.0, 2, taxed = false, itemId = screen)
        // The first line is at index 0; saving a copy with quantity 3 keeps its id.
        assertEquals(first, client.createOrUpdateTicketInventoryItem(client.getInventoryItemsByTicket(ticket.id, 0, 10)[0].copy(quantity = 3)))
        // The cost update returns the line with the new unit cost.
        assertEquals(12.5, client.updateCheckinTicketInventoryItemCost(first, 12.5)!!.unitCost)

        assertEquals(listOf(3, 2), client.getInventoryItemsByTicket(ticket.id, 0, 10).map { it.quantity })
        // The second line's repair view carries the linked inventory item.
        assertEquals(screen, client.getTicketRepairs(ticket.id, 0, 10)[1].inventoryItemCategory?.id)
        assertEquals(listOf(first, second), client.getTicketRepairs(ticket.id, 0, 10).map { it.id })
        // Only lines tied to the check-in appear among its repairs.
        assertEquals(listOf(first), client.getCheckinRepairs(checkInId, 0, 10).map { it.id })
        assertEquals(checkInId, client.getCheckinRepairs(checkInId, 0, 10).single().checkIn?.id)
        // The most recent line overall is the second.
        assertEquals(second, client.getLastTicketRepair()!!.id)
        assertTrue(client.getTicketInventoryItems(1000, 0).any { it.id == second })
        assertTrue(client.getTicketInventoryItemsBatch(1000, 0).any { it.id == second })

        // Turning the order into an invoice puts both lines and the screen item in the invoiced
        // lists.
        assertTrue(client.convertTicketOrderToInvoice(store, ticket.id))
        assertTrue(client.getInvoicedCheckinTicketInventoryItems().map { it.id }.containsAll(listOf(first, second)))
        assertTrue(client.getInvoicedCheckinInventoryItems().any { it.id == screen })
        // Removing the two screens puts them back on the shelf and takes them out of the orders.
        client.removeTicketInventoryItem(second, 2)
        assertEquals(listOf(first), client.getTicketRepairs(ticket.id, 0, 10).map { it.id })
        // From 5 on shelf and 3 in orders, taking back 2 gives 7 and 1.
        assertEquals(7 to 1, inventory.getInventoryItemById(screen)!!.let { it.onShelf to it.inOrders })
        // The bulk JSON uses snake_case and sets only on_shelf, so in orders stays 1.
        client.updateInventoryItemsBulk("""[{"id":$screen,"on_shelf":2}]""")
        // The batch read spans all stores, so a large page and single {} find the item.
        assertEquals(2 to 1, client.getCheckinInventoryItemsBatch(100_000, 0).single { it.id == screen }.let { it.onShelf to it.inOrders })
    }

    @Test
    fun `the timeline takes entries of each kind, hashtags from comments, photos with files, and search`() = runBlocking {
        val ticket = client.createTicket(store, null)!!
        // The check-in is read back so timeline entries can refer to it.
        val checkIn = client.getCheckIn(client.createOrUpdateCheckInTest("u", newCheckIn(ticket.id), newTest()).checkInId!!)!!
        val commentId = client.createTicketActivityFeed(comment(ticket.id, "Fixed #screen and #battery"))!!
        client.createTicketActivityFeed(comment(ticket.id, "done \n#urgent"))
        // The check-in left #Test and #Check-In twice each; a tag after a line break is kept whole.
        val tags = client.getTicketHashtags(ticket.id, 0, 20).map { it.tag }
        assertEquals(listOf("#battery", "#screen", "#urgent"), tags.filter { it !in setOf("#Test", "#Check-In") }.sorted())
        // The four check-in tags plus #screen, #battery and #urgent make 7.
        assertEquals(7, client.getTotalHashtags(ticket.id))

        val now = Clock.System.now()
        // One entry each of six more kinds; the status and serial number entries are tied to the
        // check-in.
        val kinds = listOf(
            TicketActivityFeed.Status(0, store, ticket.id, now, "u", previousColor = "#000", previousColorName = "black", newColor = "#fff", newColorName = "white", checkIn = checkIn),
            TicketActivityFeed.Contact(0, store, ticket.id, now, "u", name = "Bo", previousPhoneCode = null, previousPhoneNumber = null, newPhoneCode = "+1", newPhoneNumber = "5", removed = false),
            TicketActivityFeed.Customer(0, store, ticket.id, now, "u", name = "Cy", previousPhoneCode = "+1", previousPhoneNumber = "4", newPhoneCode = "+1", newPhoneNumber = "5", previousEmail = null, newEmail = "c@y.z", removed = false),
            TicketActivityFeed.SerialNumber(0, store, ticket.id, now, "u", isImei = true, previousSerialNumber = null, nextSerialNumber = "356938035643809", checkIn = checkIn),
            TicketActivityFeed.LinkShared(0, store, ticket.id, now, "u", email = "a@b.c", phoneCode = null, phoneNumber = null),
            TicketActivityFeed.PaymentFailed(0, store, ticket.id, now, "u", amount = 10.0, balanceDue = 10.0, paymentIntentId = "pi_1"),
        )
        // Each create returns an id.
        kinds.forEach { assertNotNull(client.createTicketActivityFeed(it)) }
        val photoId = client.createTicketActivityFeed(TicketActivityFeed.Photo(0, store, ticket.id, now, "u", comment = "before #photo", photosUploaded = 1))!!
        // The file starts with no timeline entry.
        val file = client.createTicketFile(store, "front.jpg", "https://files.example/front.jpg", null)!!
        // Attaching it to the photo entry returns the file with that entry's id.
        assertEquals(photoId, client.updateActivityFeedFile(file.id, photoId)!!.activityFeedId)
        assertEquals(file.id, client.getLastTicketFile()!!.id)

        val feed = client.getTicketActivityFeeds("", store, ticket.id, 0, 20)
        // The feed is narrowed to the six kinds, and each must appear.
        assertEquals(kinds.map { it::class }.toSet(), feed.map { it::class }.filter { c -> kinds.any { it::class == c } }.toSet())
        val photo = feed.filterIsInstance<TicketActivityFeed.Photo>().single()
        assertEquals(listOf("front.jpg"), photo.checkinFile.map { it.fileName })
        // Updating a Photo or Comment returns the entry with its check-in set; a Status entry
        // returns null, as checked below.
        assertEquals(checkIn.id, (client.updateTicketActivityFeed(photo.copy(checkIn = checkIn)) as TicketActivityFeed.Photo).checkIn?.id)
        val updated = client.updateTicketActivityFeed(feed.filterIsInstance<TicketActivityFeed.Comment>().first { it.id == commentId }.copy(checkIn = checkIn))
        assertEquals(checkIn.id, (updated as TicketActivityFeed.Comment).checkIn?.id)
        assertNull(client.updateTicketActivityFeed(feed.filterIsInstance<TicketActivityFeed.Status>().single()))
        // The search "battery" finds only the first comment.
        assertEquals(listOf(commentId), client.getTicketActivityFeeds("battery", store, ticket.id, 0, 10).map { it.id })
        client.deleteTicketPhotoFile(file.id)
        // After the delete the photo entry lists no files.
        assertEquals(emptyList<Any>(), client.getTicketActivityFeeds("", store, ticket.id, 0, 20).filterIsInstance<TicketActivityFeed.Photo>().single().checkinFile)
        // Other tests may add entries, so only a lower bound is checked.
        assertTrue(client.getLastActivityFeed()!!.id >= photoId)
    }

    @Test
    fun `payments and refunds are taken on a ticket, which switches between order and invoice`() = runBlocking {
        val ticket = client.createTicket(store, null)!!
        // The ticket owes 80.
        line(ticket.id, 80.0, 1, taxed = false)
        val cash = payment(PaymentTypes.CASH, 50.0)
        // The cash payment links the row to the ticket; its transaction uses the payment id as
        // uuid and has 50 refundable.
        assertTrue(client.createCashPayment("u", store, ticket.id, cash, 50.0))
        val item = client.getTransactionItemsByTicket(ticket.id, 0, 10).single()
        assertEquals(Triple(cash, PaymentTypes.CASH, 50.0), Triple(item.uuid, item.type, item.refundAvailable))
        assertTrue(client.createCashRefundPayment("u", store, ticket.id, payment(PaymentTypes.CASH_REFUND, 20.0), 20.0))
        val feed = client.getTicketActivityFeeds("", store, ticket.id, 0, 10).filterIsInstance<TicketActivityFeed.Payment>()
        // Balances after each step: 80 − 50 = 30 after the payment, 30 + 20 = 50 after the refund.
        assertEquals(listOf(30.0, 50.0), feed.map { it.balanceDue }.sorted())
        val priced = client.getTicketWithPrice(ticket.id)
        assertEquals(listOf(PaymentTypes.CASH, PaymentTypes.CASH_REFUND), priced.transactions.map { it.type })
        // Both transactions are listed, and a refund is still available.
        assertTrue(priced.isRefundAvailable)

        val other = client.createTicket(store, null)!!
        val card = payment(PaymentTypes.CARD, 10.0)
        // A card payment taken with no user.
        assertTrue(client.createPayment(null, store, other.id, card))
        assertTrue(client.createRefundPayment("u", store, other.id, payment(PaymentTypes.CARD_REFUND, 4.0)))
        // Linking the card payment to a new ticket returns the payment id.
        assertEquals(card, client.createCheckinTicketPaymentRelationship(store, client.createTicket(store, null)!!.id, card))
        // The card row shows 10 refundable and the refund row 0.
        assertEquals(listOf(10.0, 0.0), client.getTransactionItemsByTicket(other.id, 0, 10).map { it.refundAvailable })
        // Payment id -1 makes the server answer with a GraphQL error, thrown as
        // LanteNixClientException.Server.GraphQl.
        assertThrows<LanteNixClientException.Server.GraphQl> { runBlocking { client.createPayment(null, store, other.id, -1) } }
        // The other ticket's feed holds its payment and its refund.
        assertEquals(2, client.getTicketActivityFeeds("", store, other.id, 0, 10).size)

        assertTrue(client.convertTicketOrderToInvoice(store, ticket.id))
        // Converting a ticket that is already an invoice returns false.
        assertFalse(client.convertTicketOrderToInvoice(store, ticket.id))
        assertTrue(client.convertTicketInvoiceToOrder(ticket.id))
        assertTrue(client.convertTicketOrderToInvoice(store, ticket.id))
        // Canceling gives CANCELED, and a canceled invoice cannot be turned back into an order.
        assertTrue(client.cancelTicketInvoice(ticket.id))
        assertEquals(CheckinPaymentStatus.CANCELED, client.getTicket(ticket.id)!!.paymentStatus)
        assertFalse(client.convertTicketInvoiceToOrder(ticket.id))

        // A till movement of a store's cash drawer is kept with the store's expenses.
        val org = Core.organization().id
        val till = Core.store(org).id
        // The cash drawer is created in a store of the shared organization.
        val drawer = PaymentClient(api).createCashDrawer("Front", null, org, till)!!.id
        // The -12 passed here equals 88 less 100; with type EXPENSE and note "lunch" it shows up
        // among the store's expenses.
        assertTrue(client.createTillCount(till, drawer, 100.0, 88.0, 0.0, 0.0, 88.0, -12.0, StoreExpensesTypes.EXPENSE, "lunch", null))
        assertEquals(listOf(Triple(drawer, -12.0, "lunch")), StoreClient(api).getStoreExpenses(till, since, until, 0, 10).map { Triple(it.cashDrawerId, it.moneyInOut, it.notes) })
    }

    @Test
    fun `reports sum a store's invoiced lines, payments, tickets and check-ins in a date range`() = runBlocking {
        // Before anything is written, every device type reads a count and percentage of zero.
        val empty = client.getTicketsAnalytics(store, since, until)!!
        assertTrue(empty.devices.all { it.count == 0 && it.percentage == 0.0 })
        // 10.0 is the tax rate used in the sales figures below.
        val ticket = client.createTicket(store, 10.0)!!
        line(ticket.id, 100.0, 1, taxed = true)
        line(ticket.id, 40.0, 1, taxed = false)
        // An amount discount of 14 shared by the two lines.
        client.updateCheckinTicketDiscount(ticket.id, CheckinDiscountTypes.AMOUNT, 14.0)
        client.createOrUpdateCheckInTest("u", newCheckIn(ticket.id), newTest())
        // A second ticket that stays an order.
        client.createTicket(store, null)
        client.convertTicketOrderToInvoice(store, ticket.id)
        // A cash payment of 130 after invoicing.
        client.createCashPayment("u", store, ticket.id, payment(PaymentTypes.CASH, 130.0), 130.0)

        val analytics = client.getTicketsAnalytics(store, since, until)!!
        // One invoiced and one order ticket give 50% each.
        assertEquals(listOf(CheckinPaymentStatus.INVOICE to 50.0, CheckinPaymentStatus.ORDER to 50.0), analytics.tickets.map { it.paymentStatus to it.percentage })
        // The single check-in, with status 1, is 100%.
        assertEquals(listOf(1 to 100.0), analytics.checkIns.map { it.status to it.percentage })
        assertEquals(100.0, analytics.devices.single { it.deviceType == DeviceTypes.SMARTPHONE }.percentage)
        // 140 gross, 14 off (10 on the taxed 100), 9 tax on its 90.
        val sales = client.getSalesSummary(store, since, until)!!
        // Net 126 is 140 less 14, total 135 adds the 9 tax, costs 8 are the two lines' unit cost 4
        // each, and profit 118 is 126 less 8.
        assertEquals(listOf(140.0, 14.0, 126.0, 9.0, 135.0, 8.0, 118.0), listOf(sales.grossSales, sales.discounts, sales.netSales, sales.taxes, sales.totalSales, sales.totalCosts, sales.profit))
        // Both lines carry a share of the discount.
        assertEquals(2, client.getSalesDetails(store, since, until, 0, 10, onlyDiscounts = true).size)
        // The rate 10 yields 9 in tax.
        assertEquals(listOf(10.0 to 9.0), client.getTaxSummary(store, since, until, 0, 10).map { it.taxes to it.totalTaxes })
        // Only cash was paid.
        assertEquals(listOf(0.0, 130.0, 130.0), client.getPaymentsSummary(store, since, until)!!.let { listOf(it.totalCard, it.totalCash, it.total) })
        assertEquals(listOf(PaymentTypes.CASH to 130.0), client.getPaymentsDetail(store, since, until, 0, 10).map { it.typePayment to it.amount })
    }

    @Test
    fun `bulk sync writes tickets, check-ins, forms, contacts and timeline rows from JSON and pages through them`() = runBlocking {
        // One random id serves as the key of every row written here, so the rows refer to each
        // other by it.
        val id = Random.nextInt(10_000_000, 20_000_000)
        // The JSON uses snake_case; the ticket goes first because later rows refer to it by
        // ticket_id.
        client.createOrUpdateTicketsBulk("""[{"id":$id,"uuid":"bulk-$id","store_id":$store,"taxes":7.5}]""")
        // The check-in starts at status 3, raised to 4 below.
        client.createOrUpdateCheckInsBulk("""[{"id":$id,"uuid":"bulk-$id","store_id":$store,"ticket_id":$id,"device_type":"SMARTPHONE","test_type":"IOS","status":3}]""")
        client.createOrUpdateCheckinFormsBulk("""[{"id":$id,"checkin_id":$id,"store_id":$store,"device_type":"SMARTPHONE","location":"Bin 4"}]""")
        client.createOrUpdateTicketContactsBulk("""[{"id":$id,"ticket_id":$id,"store_id":$store,"name":"Di"}]""")
        client.updateCheckinStatusBulk("""[{"id":$id,"status":4}]""")
        // The timeline row has type COMMENT, and the next call adds its comment text under the
        // same id.
        client.bulkInsertActivityFeeds("""[{"id":$id,"type":"COMMENT","store_id":$store,"ticket_id":$id}]""")
        client.bulkInsertActivityFeedComments("""[{"id":$id,"store_id":$store,"comment":"synced"}]""")
        client.bulkActivityFeedHashtags("""[{"id":$id,"ticket_id":$id,"store_id":$store,"hashtag":"#sync"}]""")

        val ticket = client.getTicket(id)!!
        // The ticket reads back with its contact, its one check-in at status 4 and that check-in's
        // form.
        assertEquals(listOf("bulk-$id", 7.5, "Di", 4, "Bin 4"), listOf(ticket.uuid, ticket.taxes, ticket.contact?.name, ticket.checkIns.single().status, ticket.checkIns.single().form?.location))
        assertEquals("synced", (client.getTicketActivityFeeds("", store, id, 0, 10).single() as TicketActivityFeed.Comment).comment)
        assertEquals(listOf("#sync"), client.getTicketHashtags(id, 0, 10).map { it.tag })
        // Batch reads span all stores, so a large page and any() are used.
        assertTrue(client.getTicketsBatch(100_000, 0).any { it.id == id })
        assertTrue(client.getCheckins(100_000, 0).any { it.id == id })
        // The status lookup returns each check-in with its store id.
        assertEquals(store, client.getCheckinIdsByStatus(listOf(4)).single { it.id == id }.storeId)
    }
}
