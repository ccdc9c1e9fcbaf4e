/*
 * Tests TradeInClient against the server in StandIn, one test per area: the trade-in lifecycle,
 * state updates, device tests, contracts, the activity feed, pricing, quotes, settings, payouts
 * and campaigns. Each test instance builds a fresh Fixtures from an eight-character random key.
 * Fixtures creates the organization, country, store, device model and capacity that trade-ins,
 * prices and quotes refer to, so listings filtered by store or organization hold only this test's
 * rows. Most tests start from an empty trade-in, change it through the client and read it back by
 * id or uuid. Where a result depends on another row, a call is made before and after that row
 * exists.
 */
package com.lantenix.apiclient.tradein

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.apiclient.tradeins.TradeInClient
import com.lantenix.client.model.device.DeviceCarrierModes
import com.lantenix.client.model.device.DeviceCarrierModes.UNLOCKED
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.client.model.device.DeviceTypes.SMARTPHONE
import com.lantenix.client.model.tradein.TradeinGradingTypes.A
import com.lantenix.client.model.tradein.TradeinGradingTypes.B
import com.lantenix.client.model.tradein.TradeinModeTypes
import com.lantenix.client.model.tradein.TradeinPaymentStatus.PAID
import com.lantenix.client.model.tradein.TradeinPaymentsTransactionTypes.BANK_TRANSFER
import com.lantenix.client.model.tradein.TradeinPaymentsTransactionTypes.VOUCHER
import com.lantenix.client.model.tradein.TradeinQuoteStatuses.CONVERTED
import com.lantenix.client.model.tradein.TradeinQuoteStatuses.CREATED
import com.lantenix.client.model.tradein.TradeinQuoteStatuses.RETARGETED
import com.lantenix.client.model.tradein.TradeinSignatureTypes.CONTRACT
import com.lantenix.client.model.tradein.TradeinStatusModes.CANCELLED
import com.lantenix.client.model.tradein.TradeinStatusModes.IN_PROGRESS
import com.lantenix.client.model.tradein.TradeinStatusModes.SOLD
import com.lantenix.client.model.tradein.TradeinTabletManualTestTypes.SCREEN
import com.lantenix.client.model.tradeins.BuyBackActivityFeedItem
import com.lantenix.client.model.tradeins.BuybackImageType.FRONT
import com.lantenix.client.model.tradeins.PayoutMethod
import com.lantenix.client.model.tradeins.PricingData
import com.lantenix.client.model.tradeins.TradeInCampaign
import com.lantenix.client.model.tradeins.TradeInPricing
import com.lantenix.client.model.tradeins.TradeInSettings
import com.lantenix.client.model.tradeins.TradeinDeviceCampaign
import com.lantenix.client.model.tradeins.TradeinPaymentTransaction
import com.lantenix.client.model.tradeins.TradeinPrice
import com.lantenix.client.model.tradeins.TradeinStoreSettings
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.UUID
import kotlin.time.Duration.Companion.days

class TradeInClientTest {
    private val client = TradeInClient(GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token")))
    /**
     * Keeps fixture names such as the model and store unique, and appears in search text such as
     * "phone <key>".
     */
    private val key = UUID.randomUUID().toString().take(8)
    /**
     * Fixtures creates its rows during construction, in field order, because each later row refers
     * to an earlier id.
     */
    private val fx = Fixtures(key)
    /**
     * The window runs from one day before construction to one day after, so every row a test makes
     * falls inside it. A window starting at until holds none of them.
     */
    private val since = Clock.System.now() - 1.days
    private val until = Clock.System.now() + 1.days

    /**
     * Creates a bare trade-in at the fixture store. The !! fails the test on a null reply.
     */
    private suspend fun tradeIn() = client.createEmptyBuyback(fx.store)!!

    @Test
    fun `creates, lists, searches, ages out and removes trade-ins`() = runBlocking {
        val first = tradeIn()
        val second = tradeIn()
        assertEquals(first.id, client.getBuyBack(first.uuid).id)
        assertEquals(second.uuid, client.getTradeIn(second.id)!!.uuid)
        // A miss is handled differently by the two lookups: by uuid it throws
        // NoSuchElementException, by id it returns null.
        assertThrows<NoSuchElementException> { client.getBuyBack("unknown-$key") }
        assertNull(client.getTradeIn(-1))
        // Page 0 of size 1. totalCount still counts both trade-ins, and the one row returned is
        // second, so the list is newest first.
        val page = client.getBuyBacks(fx.store, 0, 1)
        assertEquals(listOf(2, second.id), listOf(page.totalCount, page.buyBacks.single().id))
        // Device fields are set only on first, so the model search below finds first and not
        // second. The query is in lower case, so matching ignores case.
        client.updateBuyBackTestMade(first.uuid, "dev", "Acme", "Phone $key", "SMARTPHONE", "3561", "black")
        val found = client.searchBuyBacks(fx.store, 0, 10, "phone $key", since, until)
        assertEquals(listOf(first.id to false), found.buyBacks.map { it.id to it.hasTradeinCampaign })
        // Filtering by SOLD returns nothing, since neither trade-in has been sold.
        assertEquals(0, client.searchBuyBacks(fx.store, 0, 10, "", since, until, listOf(SOLD)).totalCount)
        assertEquals(2, client.getBuyBacksByDate(fx.store, since, until).size)
        assertEquals(0, client.getBuyBacksByDate(fx.store, until, until + 1.days).size)
        assertEquals(setOf(first.id, second.id), client.getBuyBacksByDatePerOrganization(fx.organization, since, until).map { it.id }.toSet())
        // The search text matches a value written to first by updateBuyBackTestMade, so only first
        // is returned.
        val byOrganization = client.getTradeInsByOrganizationId("3561", fx.organization, listOf(fx.store), emptyList(), emptyList(), emptyList(), until, since, 10, 0)
        assertEquals(listOf(first.id), byOrganization.results.map { it.id })
        assertTrue(client.getAllTradeins().map { it.id }.containsAll(listOf(first.id, second.id)))

        // Measured from a cutoff one day ahead, both new trade-ins count as stale.
        assertTrue(client.getStaleTradeIns(until).staleIds.containsAll(listOf(first.id, second.id)))
        client.cancelTradeIns(listOf(first.id))
        assertEquals(CANCELLED, client.getTradeIn(first.id)!!.status)
        val aged = client.getStaleTradeIns(until)
        // Once cancelled, first moves from staleIds to deadIds.
        assertTrue(first.id in aged.deadIds && first.id !in aged.staleIds)
        // Only first is deleted, and other dead ids on the shared server are left alone.
        client.deleteTradeIns(aged.deadIds.filter { it == first.id })
        assertNull(client.getTradeIn(first.id))
    }

    @Test
    fun `updates a trade-in's state`() = runBlocking {
        val t = tradeIn()
        val customer = fx.customer()
        // Linking a customer returns the trade-in id.
        assertEquals(t.id, client.updateBuyBackCustomer(t.uuid, customer))
        client.updateBuyBackStatus(t.uuid, IN_PROGRESS)
        client.updateBuyBackOfferAccepted(t.uuid)
        client.updateBuyBackContractNotifiedAt(t.id, "5550100", "US")
        client.updateTradeInContractSeen(t.id, true)
        assertEquals(t.id, client.updateTradeInPaymentStatus(t.id, PAID))
        // An id that matches no trade-in gives 0 rather than an error.
        assertEquals(0, client.updateTradeInPaymentStatus(-1, PAID))
        // The grade is passed as text and reads back as B below. The reply carries the new
        // guaranteed price.
        assertEquals(120.0, client.updateTradeInGrade(t.id, "B", 120.0)!!.guaranteedPrice)
        client.updateTradeInCost(t.id, 99.0, VOUCHER)
        client.updateTradeInVendorAddress(t.id, "1 Main St")
        // Marks the trade-in sold: the status becomes SOLD, the trade-in is complete and the
        // payment method given is recorded.
        client.updateBuyBackSold(t.uuid, "CASH", "paid at the till")
        val sold = client.getTradeIn(t.id)!!
        assertEquals(listOf(customer, IN_PROGRESS, true, "5550100", true, PAID, B, 99.0, "1 Main St"),
            listOf(sold.customerId, IN_PROGRESS, sold.offerAccepted, sold.phoneNotified, sold.contractSeen, sold.paymentStatus, sold.grade, sold.cost, sold.vendorAddress))
        assertEquals(listOf(SOLD, true, "CASH"), listOf(sold.status, sold.isComplete, sold.paymentMethod))
        // Cancels by uuid. cancelTradeIn by id then also stores the reason and returns the updated
        // trade-in.
        client.updateBuyBackCancel(t.uuid)
        assertEquals(CANCELLED, client.getTradeIn(t.id)!!.status)
        assertEquals("changed mind", client.cancelTradeIn(t.id, "changed mind")!!.cancellationDetails)
    }

    @Test
    fun `records the device test of a trade-in`() = runBlocking {
        val t = tradeIn()
        val test = fx.deviceTest()
        val at = Instant.parse("2030-01-02T03:04:05Z")
        // Links the fixture device test and its time, which read back as testId and testAt.
        client.updateBuyBackTest(t.uuid, test, at)
        val cosmetics = buildJsonObject { put("screen", "scratched") }
        val history = buildJsonObject { put("blacklisted", false) }
        // Writes the full test result. Cosmetics and history are JSON, and the Float cost reads
        // back as a Double.
        client.updateBuyBackTestItems(t.uuid, JsonPrimitive("case"), cosmetics, 80f, "dev", "Acme", "Phone", "SMARTPHONE", A,
            "3561", "black", history, "CLEAN", "UNLOCKED", false, true, false, true, false, false, null, true)
        // The IMEI update takes no grade or cosmetics. The reply therefore keeps grade A and the
        // earlier cosmetics, while taking the new IMEI and cost 70.
        val imei = client.updateBuyBackTestItemsImei(t.uuid, 70f, "dev", "Acme", "Phone", "SMARTPHONE", "3562", "red", history, "CLEAN", true, false, null)
        assertEquals(listOf("3562", 70.0, true, A, cosmetics), listOf(imei.imei, imei.cost, imei.canDeviceTurnOn, imei.grade, imei.testCosmetics))
        client.updateBuyBackTestChecked(t.uuid, at)
        // A carrier status of LOCKED reads back with isCarrierLocked true.
        client.updateBuyBackTestImei(t.uuid, history, "LOCKED", null, "LOCKED", true, true)
        client.updateBuyBackTestGrade(t.uuid, 60f, B)
        // Keyed by id rather than uuid. It sets the guaranteed price to 55.5.
        client.updateBuyBackTestPrice(t.id, 55.5f)
        val tested = client.getTradeIn(t.id)!!
        assertEquals(listOf(test, at, at, "LOCKED", true, B, 60.0, 55.5, true, false),
            listOf(tested.testId, tested.testAt, tested.testCheckedAt, tested.carrierStatus, tested.isCarrierLocked, tested.grade, tested.cost, tested.guaranteedPrice, tested.tested, tested.contactWithLiquids))
        // Lists trade-ins that need a price check as of now. This entry carries the country and
        // organization of the fixture store.
        val check = client.getCheckPricingTradeIns(Clock.System.now()).single { it.id == t.id }
        assertEquals(listOf(55.5, B, fx.country, fx.organization, true, cosmetics), listOf(check.guaranteedPrice, check.grade, check.countryCode, check.organizationId, check.isCarrierLocked, check.testCosmetics))

        client.createOrUpdateTradeinTestRelationship(fx.store, t.id, test)
        // Once linked, the test can be fetched for the pair and as the trade-in's latest test. An
        // unknown trade-in id gives null.
        assertEquals(test, client.getTradeInTest(fx.store, test, t.id)!!.id)
        assertEquals(test, client.getLastTradeInTest(fx.store, t.id)!!.id)
        assertNull(client.getTradeInTest(fx.store, test, -1))
        // The fixture device test has type ANDROID, so it comes back as DeviceTest.Android.
        val android = client.getTradeInTest(fx.store, test, t.id) as DeviceTest.Android
        assertEquals(3 to 1, client.updateTradeInTest(android.copy(totalIssuesFound = 3, totalEmptyKeys = 1))!!.let { it.totalIssuesFound to it.totalEmptyKeys })
        val manual = client.createTradeinTabletManualTest(fx.store, SCREEN, t.id, "cracked corner", 15)!!
        // The manual check becomes the trade-in's only entry in tradeinChecks.
        assertEquals(listOf(manual), client.getTradeIn(t.id)!!.tradeinChecks)
    }

    @Test
    fun `keeps contracts, their files and checks`() = runBlocking {
        val t = tradeIn()
        val contract = client.createContract(t.id, "sig", type = CONTRACT, storeId = fx.store)
        // updateContract returns the contract id, not the contract.
        assertEquals(contract.id, client.updateContract(contract.id, "signed-sig", true))
        val file = client.createContractFile(contract.id, "contract-$key.pdf", fx.store)
        // Existence is checked by contract and file name, so another name gives false.
        assertTrue(client.verifyIfContractFileExist(contract.id, "contract-$key.pdf"))
        assertFalse(client.verifyIfContractFileExist(contract.id, "other.pdf"))
        // Marking the file uploaded also stamps uploadedAt.
        val uploaded = client.updateUploadedContractFile(file.id, true)
        assertTrue(uploaded.uploaded && uploaded.uploadedAt != null)
        val read = client.getContract(t.id, CONTRACT)!!
        assertEquals(listOf("signed-sig", true, listOf(uploaded)), listOf(read.signature, read.signed, read.files))
        // The trade-in embeds the same contract, files included.
        assertEquals(read, client.getTradeIn(t.id)!!.contract)
        assertEquals(listOf(uploaded), client.getContractFilesByContractId(contract.id))
        assertEquals(uploaded, client.getContractFileId(file.id))
        // Deleting returns the file id, and the file then reads back as null.
        assertEquals(file.id, client.deleteContractFile(file.id))
        assertNull(client.getContractFileId(file.id))

        client.createTradeinContractCheck(t.id, "ID checked", true)
        val checks = client.getTradeinContractChecks(t.id)
        // Checks keep their description and flag, and also appear in the organization-wide
        // listing.
        assertEquals(listOf("ID checked" to true), checks.map { it.description to it.checked })
        assertTrue(client.getContractChecksByOrganization(fx.organization).containsAll(checks))
        assertEquals(emptyList<Any>(), client.getTradeinSettingsContractChecks(fx.organization, "US"))
    }

    @Test
    fun `every kind of activity feed entry reads back as written`() = runBlocking {
        val t = tradeIn()
        val s = fx.store
        // Needed by the two feed kinds that list files.
        val contractFile = client.createContractFile(client.createContract(t.id, "sig", type = CONTRACT, storeId = s).id, "f.pdf", s)
        val quote = client.createQuote(s, fx.customer(), fx.model, fx.capacity, UNLOCKED, 100.0, CREATED)!!
        val shipBy = Instant.parse("2030-05-01T00:00:00Z")
        // One instance of each feed kind, 24 in all, written in this order. Index 14 below is the
        // PricingUpdate entry.
        val items = listOf(
            BuyBackActivityFeedItem.Comment("hello", s), BuyBackActivityFeedItem.AdminComment("admin", s),
            BuyBackActivityFeedItem.ManagerComment("manager", s),
            BuyBackActivityFeedItem.StatusLog("New", "#fff", "Tested", "#0f0", s),
            BuyBackActivityFeedItem.AdminStatusLog(null, null, "Paid", "#00f", s),
            BuyBackActivityFeedItem.ManagerStatusLog("Paid", "#00f", "Shipped", null, s),
            BuyBackActivityFeedItem.Notification("sms sent", true, s), BuyBackActivityFeedItem.Customer("called", s),
            BuyBackActivityFeedItem.Photo(null, "front", emptyList(), s), BuyBackActivityFeedItem.Contract("c1", "t1", s),
            BuyBackActivityFeedItem.CustomerInfo("{}", "updated", s),
            BuyBackActivityFeedItem.ContractFiles(listOf(contractFile), listOf(contractFile.id), s),
            BuyBackActivityFeedItem.AdditionalPhotos(listOf(contractFile), listOf(contractFile.id), s),
            BuyBackActivityFeedItem.PurchaseInfo(200.0, 150.0, null, s), BuyBackActivityFeedItem.PricingUpdate(140.0, shipBy, s, t.id),
            BuyBackActivityFeedItem.Created, BuyBackActivityFeedItem.ShippingDetails("TRK1", "fragile", s),
            BuyBackActivityFeedItem.Cancelled, BuyBackActivityFeedItem.ManagerCancelled,
            BuyBackActivityFeedItem.Quote(s, quote.id, quote.uuid, t.id), BuyBackActivityFeedItem.SoldElseWhere(s, "online", 90.0),
            BuyBackActivityFeedItem.ManagerOverrideGrading("A", "B", 150.0, 120.0, "scratches"),
            BuyBackActivityFeedItem.TradeinCampaign("Acme", "Phone", "128", "3561", 100.0, 20.0, "SN1"),
            BuyBackActivityFeedItem.OverrideGrading("A", "B", 1.0, 2.0, null),
        )
        // Writes each item to its own feed entry and reads it back by feed id, keeping the feed
        // ids in item order.
        val written = items.map { item ->
            val (feedId, itemId) = client.createBuyBackActivityFeed(t.id, item, storeId = s)
            val read = client.getBuyBackActivityFeedById(feedId)!!
            assertEquals(listOf(t.id, s), listOf(read.tradeInId, read.storeId))
            // A Photo is stored with the item id it is given on creation, so only that kind needs
            // its id filled in before the comparison. Every other kind must read back unchanged.
            val expected = if (item is BuyBackActivityFeedItem.Photo) item.copy(id = itemId) else item
            assertEquals(expected, read.data)
            feedId
        }
        // A page of 50 covers all 24 entries.
        assertEquals(written.toSet(), client.getBuyBackActivityFeeds(t.id, 0, 50).map { it.id }.toSet())
        // Only the PricingUpdate entry counts as a pricing feed.
        assertEquals(listOf(written[14]), client.getBuyBackPricingActivityFeeds(t.id).map { it.id })
        // After the Quote entry has been written, the customer's only quote points at this
        // trade-in.
        assertEquals(t.id, client.getQuotesForCustomer(quote.customerId).single().tradeinId)

        // Creates the feed entry and its item in two steps. The second value of the returned pair
        // is the photo item id, which images hang off.
        val feed = client.createBuyBackActivityFeedWithoutItem(t.id, null, s, BuyBackActivityFeedItem.Photo(null, "back", emptyList(), s))
        val photo = client.createBuyBackActivityFeedItem(feed, BuyBackActivityFeedItem.Photo(null, "back", emptyList(), s)).second!!
        val image = client.createBuyBackImageFile(photo, "front-$key.jpg", s)
        // A new image file is not yet uploaded. Marking it uploaded sets its type and returns the
        // image id.
        assertFalse(client.getBuybackImage(image).uploaded)
        assertEquals(image, client.setBuyBackImageUploaded(image, FRONT))
        val stored = client.getBuybackImage(image)
        assertEquals(listOf(true, FRONT, photo), listOf(stored.uploaded, stored.type, stored.activityFeedId))
        val byPhoto = client.getBuyBackActivityFeedByPhotoId(photo)!!
        // The feed found by photo id lists the stored image in its Photo data.
        assertEquals(listOf(stored), (byPhoto.data as BuyBackActivityFeedItem.Photo).images)
    }

    @Test
    fun `prices devices from the pricing tables`() = runBlocking {
        val org = fx.organization
        val pricing = client.createOrUpdateTradeinPricingMutation(org, fx.capacity, "US", "A", 300.0, "UNLOCKED",
            damageDeduction = 20.0, carrierDeduction = 30.0, publicPrice = 400.0, penDeduction = 15.0)
        // Repeating every argument except the price updates the row to 310 and returns the same
        // id.
        assertEquals(pricing, client.createOrUpdateTradeinPricingMutation(org, fx.capacity, "US", "A", 310.0, "UNLOCKED",
            damageDeduction = 20.0, carrierDeduction = 30.0, publicPrice = 400.0, penDeduction = 15.0))
        // Adds a grade B row for the same capacity, so the organization now has two rows.
        client.createOrUpdateTradeinPricingMutation(org, fx.capacity, "US", "B", 200.0, "UNLOCKED", publicPrice = 250.0)
        val price = client.getPricingByDeviceAndOrganization(A, org, fx.modelName, "US", 128, UNLOCKED)!!.single()
        assertEquals(listOf(pricing, 310.0, 128, fx.modelName, fx.model, fx.capacity), listOf(price.id, price.price, price.modelCapacity, price.modelCapacityName, price.deviceModelId, price.deviceModelCapacityId))
        // All three deductions add up: 20 + 30 + 15 = 65. With none applied the deduction is 0.
        assertEquals(65f, client.getDeduction(true, true, true, price))
        assertEquals(0f, client.getDeduction(false, false, false, price))
        // Supplies no default rows, so the prices below come only from the organization's rows.
        val noDefaults: suspend (String, String, Int, DeviceCarrierModes) -> List<TradeInPricing> = { _, _, _, _ -> emptyList() }
        val data = PricingData(A, org, fx.modelName, "US", 128, UNLOCKED, false, false, false)
        assertEquals(TradeinPrice(310f, 400f), client.getTradeInPricing(data, noDefaults))
        // All three flags take 65 off both prices: 310 - 65 = 245 and 400 - 65 = 335.
        assertEquals(TradeinPrice(245f, 335f), client.getTradeInPricing(data.copy(applyBackDamageDeduction = true, smallCarrierDeduction = true, applyOemPenDeduction = true), noDefaults))
        // Grade D has no row and no default, so the result is null.
        assertNull(client.getTradeInPricing(data.copy(grade = com.lantenix.client.model.tradein.TradeinGradingTypes.D), noDefaults))
        // Only the back damage deduction applies: 310 - 20 = 290.
        assertEquals(290f, client.getGuaranteedTradeInPricing(data.copy(applyBackDamageDeduction = true)) { _, _, _, _ -> emptyList() })
        assertEquals(pricing, client.getTradeinPricing("US", UNLOCKED, A, org, fx.capacity)!!.id)
        assertEquals(pricing, client.getTradeinTopPricing("US", org, fx.model, UNLOCKED, fx.capacity)!!.id)
        // Finds the row by the full name, which is brand and model joined by a space, together
        // with brand, capacity, and the carrier mode and grade as text.
        assertEquals(pricing, client.getTradeInPricingModel(org, "US", "${fx.brandName} ${fx.modelName}", fx.brandName, 128, "UNLOCKED", "A")!!.id)
        // Both rows (grades A and B) count. The model id is listed once per row, so it appears
        // twice.
        assertEquals(2, client.getPartnerPricing(org, "US").size)
        assertEquals(listOf(fx.model, fx.model), client.getTradeinPricingDeviceModelIds(org, "US"))
        assertEquals(2, client.getTradeinPricingByModelCapacities(listOf(fx.capacity)).size)
        assertEquals(listOf(fx.capacity), client.getDeviceModelCapacitiesWithPricing(fx.model, org).map { it.id })
        assertEquals(listOf(2), client.getPricingsByDeviceAndOrganization(org, listOf(fx.modelName), "US").values.map { it.size })
        assertTrue(client.getAllPricing().any { it.id == pricing } && client.getAllPricing(0, 100000).any { it.id == pricing })
        // The fixture model has only organization rows, so the default search finds nothing for
        // it.
        assertEquals(emptyList<Any>(), client.searchDefaultPricing(fx.modelName, 128, "US", UNLOCKED))
        // The stand-in's seeded default prices (no organization).
        assertEquals(listOf(400.0, 300.0, 200.0, 100.0), client.searchDefaultPricing("Stand-in Phone", 128, "US", UNLOCKED).map { it.price })
        // The name in lower case still finds the four default rows.
        assertEquals(4, client.searchDefaultPricings(listOf("stand-in phone"), "US").size)
        // The organization has no row for this model, so the result is the default row priced 300
        // for grade B.
        assertEquals(listOf(300.0), client.getPricingByDeviceAndOrganization(B, org, "Stand-in Phone", "US", 128, UNLOCKED)!!.map { it.price })
        // Deleting by capacities removes both rows for this organization and country.
        client.deletePricingByCapacities(org, "US", listOf(fx.capacity))
        assertEquals(emptyList<Any>(), client.getPartnerPricing(org, "US"))
        client.createOrUpdateTradeinPricingMutation(org, fx.capacity, "US", "A", 300.0, "UNLOCKED")
        client.deletePricingByCapacity(fx.capacity)
        assertNull(client.getTradeinPricing("US", UNLOCKED, A, org, fx.capacity))
    }

    @Test
    fun `makes, finds, retargets and converts quotes`() = runBlocking {
        val customer = fx.customer()
        val quote = client.createQuote(fx.store, customer, fx.model, fx.capacity, UNLOCKED, 250.0, CREATED)!!
        assertEquals(listOf(customer, fx.model, 250.0, CREATED), listOf(quote.customer?.id, quote.deviceModel?.id, quote.offer, quote.status))
        // The quote is listed for its store, and the model search finds it only while the status
        // filter includes CREATED.
        assertEquals(listOf(quote.id), client.getQuotes(fx.store).map { it.id })
        assertEquals(listOf(quote.id), client.searchQuotes(fx.modelName, fx.store, listOf(CREATED), 10, 0).map { it.id })
        assertEquals(emptyList<Any>(), client.searchQuotes(fx.modelName, fx.store, listOf(CONVERTED), 10, 0))
        client.createOrUpdateTradeinStoreSettings(TradeinStoreSettings(0, fx.store, "Hi {name}", "Still there?", null, null, true, false))
        val sms = client.getQuoteSmsData(quote.id)
        // The SMS data combines the quote offer, the store name, the model name and the store's
        // initial template.
        assertEquals(listOf(250.0, "Store $key", fx.modelName, "Hi {name}"), listOf(sms.offer, sms.storeName, sms.deviceModelName, sms.storeQuotesInitialSms))
        // Quotes due by a cutoff one day ahead include the new one. Once marked, it is RETARGETED
        // and drops out of the list.
        assertTrue(client.retargetTradeInQuotes(Clock.System.now() + 1.days).any { it.id == quote.id })
        client.setQuotesAsRetarget(listOf(quote.id))
        assertEquals(RETARGETED, client.getQuotesForCustomer(customer).single().status)
        assertFalse(client.retargetTradeInQuotes(Clock.System.now() + 1.days).any { it.id == quote.id })

        val t = tradeIn()
        // The trade-in has no Quote feed entry yet, so conversion leaves the quote unchanged.
        client.setQuoteAsConverted(t.id, null, null, null)
        assertEquals(RETARGETED, client.getQuotes(fx.store).single().status)
        client.createBuyBackActivityFeed(t.id, BuyBackActivityFeedItem.Quote(fx.store, quote.id, quote.uuid, t.id), storeId = fx.store)
        // Now that the Quote entry links the quote and the trade-in, conversion sets CONVERTED and
        // the trade-in id.
        client.setQuoteAsConverted(t.id, null, null, null)
        assertEquals(CONVERTED to t.id, client.getQuotes(fx.store).single().let { it.status to it.tradeinId })
    }

    @Test
    fun `keeps organization and store settings with their templates`() = runBlocking {
        val org = fx.organization
        assertNull(client.getTradeinSettings(org, "US"))
        val at = Instant.parse("2030-01-01T00:00:00Z")
        // The 2 given here is the value that reads back as tradeinCost.
        val template = TradeInSettings(org, "US", 2, "Contract {name}", at, false, "Terms", at, false, false, false, false, false,
            TradeinModeTypes.STANDARD, false, false, false, false)
        assertEquals("Contract {name}", client.createOrUpdateTradeinContractTemplate(template)!!.contractTemplate)
        // Changing the terms template keeps the contract template saved earlier.
        assertEquals(listOf("Contract {name}", "Terms v2"), client.createOrUpdateTradeInTermsTemplate(template.copy(termsTemplate = "Terms v2"))!!.let { listOf(it.contractTemplate, it.termsTemplate) })
        // The two differently cased getters return equal settings.
        assertEquals(client.getTradeinSettings(org, "US"), client.getTradeInSettings(org, "US"))
        assertEquals(2, client.getTradeInSettings(org, "US")!!.tradeinCost)

        assertNull(client.getTradeinStoreSettings(fx.store))
        val settings = TradeinStoreSettings(0, fx.store, null, "Come back", "IBAN", "notes", true, false, true)
        val id = client.createOrUpdateTradeinStoreSettings(settings)
        // Settings are upserted per store, so the second call returns the same id.
        assertEquals(id, client.createOrUpdateTradeinStoreSettings(settings.copy(allowCash = true)))
        // Reads back with the real id, the null initial SMS as an empty string, and allowCash now
        // true.
        assertEquals(TradeinStoreSettings(id, fx.store, "", "Come back", "IBAN", "notes", true, true, true), client.getTradeinStoreSettings(fx.store))
    }

    @Test
    fun `pays trade-ins out and reports them`() = runBlocking {
        val method = client.createPayoutMethod(PayoutMethod(0, fx.store, BANK_TRANSFER, "123", "Ann", false))
        // The update both marks the method as default and changes the account number, as the
        // listing confirms.
        assertEquals(true, client.updatePayoutMethod(method.copy(isDefault = true, accountNumber = "456")).isDefault)
        assertEquals(listOf("456"), client.getPayoutMethods(fx.store).map { it.accountNumber })

        val t = tradeIn()
        client.updateBuyBackCustomer(t.uuid, fx.customer())
        val paid = client.createTradeinPaymentsTransactions(TradeinPaymentTransaction(0, fx.store, t.id, VOUCHER, 75.0, "", "a@b.c", null, Clock.System.now()))!!
        assertEquals(listOf(75.0, "a@b.c"), listOf(paid.amount, paid.voucherEmailRecipient))
        // The transaction is found by its uuid in upper case, so matching ignores case. It is also
        // found by trade-in id.
        assertEquals(paid, client.getTradeinPaymentsTransaction(fx.store, paid.uuid.uppercase()))
        assertEquals(paid, client.getTradeinPaymentsTransaction(fx.store, t.id))
        val code = client.createTradeinFiscalCode(fx.store, t.id, "RSSMRA80A01H501U", "IT")!!
        assertEquals(code, client.getTradeinFiscalCode(t.id))
        // Until a device test is linked, the trade-in is absent from the report. Afterwards its
        // line carries the store, the fiscal code and no campaign.
        assertNull(client.getTradeinsReport(since, until, fx.organization).singleOrNull { it.buyBack.id == t.id })
        client.updateBuyBackTest(t.uuid, fx.deviceTest(), Clock.System.now())
        val line = client.getTradeinsReport(since, until, fx.organization).single { it.buyBack.id == t.id }
        assertEquals(listOf(fx.store, code, null), listOf(line.store.id, line.fiscalCode, line.tradeInCampaign))
    }

    @Test
    fun `offers campaign devices at stores`() = runBlocking {
        val org = fx.organization
        val sku = "sku-$key"
        val device = TradeinDeviceCampaign(sku, org, "US", fx.brandName, fx.modelName, "128", false, false, false, 50.0,
            true, false, false, false, false, false, "Phone 128", true, SMARTPHONE)
        assertEquals(device, client.createOrUpdateTradeInCampaignDevice(device))
        // Links devices to stores from a JSON array of campaign id and store id pairs.
        client.createBulkTradeInCampaignDeviceRelationship("""[{"campaignId": "$sku", "storeId": ${fx.store}}]""")
        assertTrue(client.getAllTradeInCampaignRelationships(0, 100000).any { it.campaignId == sku && it.storeId == fx.store })
        // Searches this store's campaign devices with fixed brand, model and capacity, varying
        // only the free text and device type.
        val search: suspend (String?, com.lantenix.client.model.device.DeviceTypes?) -> List<String> = { text, type ->
            client.searchDeviceCampaigns(fx.store, org, "US", fx.brandName, fx.modelName, "128", text, 10, 0, type).map { it.id }
        }
        assertEquals(listOf(sku), search(null, null))
        assertEquals(listOf(sku), search("phone", SMARTPHONE))
        // Returns the organization's campaign ids that are missing from the list given.
        assertEquals(listOf(sku), client.getMissingCampaignIds(listOf("other"), org))
        assertEquals(emptyList<String>(), client.getMissingCampaignIds(listOf(sku), org))

        val t = tradeIn()
        val campaign = TradeInCampaign(t.id, fx.brandName, fx.modelName, "128", "3561", "SN-$key", null, 100.0, 50.0, fx.store, "Phone 128", sku, true)
        // Attaching a campaign sets hasTradeinCampaign on the trade-in, and the campaignStatus
        // search filter relies on that flag.
        assertEquals(campaign, client.createTradeInCampaign(campaign))
        assertEquals("SN-$key", client.getTradeInCampaign(t.id)!!.serialNumber)
        assertTrue(client.getTradeIn(t.id)!!.hasTradeinCampaign)
        assertEquals(listOf(true), client.searchBuyBacks(fx.store, 0, 10, "", since, until, campaignStatus = listOf(true)).buyBacks.map { it.hasTradeinCampaign })
        // Removing the store links hides the device from the store search. Removing the device
        // itself then leaves no ids to report.
        client.removeTradeInCampaignRelationships(sku)
        assertEquals(emptyList<String>(), search(null, null))
        client.removeTradeinDeviceCampaign(sku)
        assertEquals(emptyList<String>(), client.getMissingCampaignIds(listOf("other"), org))
    }
}
