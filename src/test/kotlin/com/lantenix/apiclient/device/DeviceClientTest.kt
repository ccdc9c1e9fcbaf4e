/*
 * Drives DeviceClient against the API with a client-token GraphileApiClient, covering the device
 * catalogue and what organizations and stores build on it. Each test instance draws random numbers
 * for its names, organization and store, so the rows it creates are told apart from those of other
 * tests and runs. Most tests start from catalogue. Later steps depend on earlier writes in the
 * same test, such as prices and offerings that refer to those models and issues, and list results
 * are compared in exact order.
 */
package com.lantenix.apiclient.device

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.client.model.checkin.CheckinFeatureTypes
import com.lantenix.client.model.checkin.DeviceBrandConfiguration
import com.lantenix.client.model.device.DeviceDataBookingManager
import com.lantenix.client.model.device.DeviceInfo
import com.lantenix.client.model.device.DeviceIssuePricing
import com.lantenix.client.model.device.DeviceReviewAdvertising
import com.lantenix.client.model.device.DeviceReviewAdvertisingInsight
import com.lantenix.client.model.device.DeviceReviewAdvertisingTypes
import com.lantenix.client.model.device.DeviceTypes.OTHER
import com.lantenix.client.model.device.DeviceTypes.SMARTPHONE
import com.lantenix.client.model.device.OrganizationDeviceIssuePriceModel
import com.lantenix.client.model.device.OrganizationDeviceModel
import com.lantenix.client.model.tradein.TradeinModes
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.random.Random

/** The catalogue, search, colors and capacities, offering, prices and advertising jobs of DeviceClient. */
class DeviceClientTest {
    /**
     * Every call in these tests goes through this one client, built on the URLs and a client
     * token.
     */
    private val client = DeviceClient(GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token")))
    /**
     * JUnit creates a new instance for each test method by default, so u, org and store are drawn
     * afresh for every test.
     */
    private val u = Random.nextInt(1, Int.MAX_VALUE)
    /**
     * org and store are bare random ids; no organization or store row is created for them here.
     */
    private val org = Random.nextInt(1, Int.MAX_VALUE)
    private val store = Random.nextInt(1, Int.MAX_VALUE)

    /** A brand with a smartphone and an other-type model, named after this test's number. */
    private suspend fun catalogue(): Triple<Int, Int, Int> {
        val brand = client.createOrUpdateDeviceBrand(0, "Brand $u")
        val phone = client.createOrUpdateDeviceModel(0, "SMARTPHONE", brand, "Phone $u", 1)
        // The second model goes through createDeviceModel with the OTHER type value, while the
        // first passes its type as a string.
        val other = client.createDeviceModel(OTHER, brand, "Watch $u", 2)
        return Triple(brand, phone, other)
    }

    @Test
    fun `creates, finds, renames, moves and deletes brands and models`() = runBlocking {
        val (brand, phone, other) = catalogue()
        // The two models are expected to get consecutive ids.
        assertEquals(phone + 1, other)
        assertEquals("Brand $u", client.getDeviceBrand(brand)?.name)
        // Passing the existing id renames the brand and returns the same id, and each lookup below
        // must find the brand by its new name.
        assertEquals(brand, client.createOrUpdateDeviceBrand(brand, "Renamed $u"))
        assertEquals(brand, client.getDeviceBrandByName("Renamed $u")?.id)
        assertEquals(listOf(brand), client.getDeviceBrandsByName(listOf("Renamed $u")).map { it.id })
        assertEquals(brand, client.insertOrSelectDeviceBrand("Renamed $u")?.id)
        assertEquals(listOf("Phone $u", "Watch $u"), client.getDeviceModelsByBrandName("Renamed $u").map { it.name })
        assertEquals(listOf(SMARTPHONE, "Renamed $u"), client.getDeviceModelByName("Phone $u")!!.let { listOf(it.type, it.brandName) })
        assertEquals(listOf(other), client.getDeviceModelsByBrandAndType(brand, OTHER).map { it.id })
        // updateModelNumbers splits the comma-separated string into the modelNumbers list.
        assertEquals(listOf("A$u", "B$u"), client.updateModelNumbers(phone, "A$u,B$u")?.modelNumbers)
        assertEquals(phone, client.getDeviceModelByModelNumber("B$u")?.id)
        assertEquals(phone, client.getDeviceModelByNameAndBrand("Phone $u", "Renamed $u")?.id)
        assertEquals(phone, client.insertOrSelectDeviceModel("SMARTPHONE", brand, "Phone $u")?.id)
        assertEquals(listOf(phone), client.getDeviceModelsByDeviceTypeAndBrands(SMARTPHONE, listOf("Renamed $u")).map { it.id })
        assertTrue(client.getDeviceBrandsByDeviceTypes(listOf(OTHER)).any { it.id == brand && it.deviceTypes == OTHER })
        // The bulk row is given an explicit id one past the highest existing model id.
        val last = client.getLastDeviceModel()!!.id + 1
        // The bulk model's name differs from the phone's only in case and a trailing space, so
        // getDeviceModelsDuplicated is expected to report both models as duplicates.
        client.createBulkDeviceModels("""[{"id": $last, "brand_id": $brand, "name": "phone $u ", "type": "SMARTPHONE", "sort_order": 3, "model_numbers": ""}]""")
        assertEquals(listOf(phone, last), client.getDeviceModelsDuplicated().filter { it.brandId == brand }.map { it.id })
        val second = client.insertOrSelectDeviceBrand("Second $u")!!
        // other is moved to a second brand, and deleting that brand below is expected to take
        // other with it.
        client.updateDeviceModelBrand(other, second.id)
        assertEquals(second.id, client.getDeviceModel(other)?.brandId)
        client.deleteDeviceModel(phone)
        assertNull(client.getDeviceModel(phone))
        client.deleteDeviceBrand(second.id)
        assertEquals(listOf(null, null), listOf(client.getDeviceBrand(second.id), client.getDeviceModel(other)))
    }

    /**
     * searchDeviceModels and getCheckedModels filter by text, device types and brand names, and an
     * empty list applies no filter of that kind.
     */
    @Test
    fun `searches models by type, brand and text with paging and the count`() = runBlocking {
        val (brand, phone, other) = catalogue()
        val brands = listOf("Brand $u")
        // With both paging arguments at 1 the page holds only the second model, other, and count
        // reports 1.
        val page = client.searchDeviceModels(store, "", emptyList(), brands, 1, 1)
        assertEquals(listOf(1, other), listOf(page.count, page.deviceModels.single().id))
        // Text matches ignore case: phone finds the model whose name starts with a capital P, and
        // watch below finds other.
        assertEquals(listOf(phone), client.searchDeviceModels(store, "phone", emptyList(), brands, 10, 0).deviceModels.map { it.id })
        assertEquals(listOf(phone), client.searchDeviceModels(store, "", listOf(SMARTPHONE), brands, 10, 0).deviceModels.map { it.id })
        assertEquals(listOf(phone, other), client.getCheckedModels("", emptyList(), brands).map { it.id })
        assertEquals(listOf(other), client.getCheckedModels("watch", emptyList(), brands).map { it.id })
        assertTrue(client.getCheckedModels("", listOf(OTHER), emptyList()).map { it.id }.let { other in it && phone !in it })
        // Searching for u, which both model names contain, returns only phone because this call
        // lists smartphones only.
        assertEquals(listOf(phone), client.getSmartphoneDeviceModels("$u", 0, 10, "US", org, TradeinModes.AUTOMATIC).map { it.id })
        assertEquals(listOf(phone), client.getDeviceModelsById(listOf(phone)).map { it.id })
    }

    @Test
    fun `keeps model colors and capacities and resolves a capacity`() = runBlocking {
        val (_, phone, other) = catalogue()
        // Colors are ordered by sort order, so Space Gray with 1 comes before Black with 2,
        // whatever the write order.
        client.createOrUpdateDeviceModelColors(phone, "Black", 2)
        client.createOrUpdateDeviceModelColors(phone, "Space Gray", 1)
        assertEquals(listOf("Space Gray", "Black"), client.getDeviceModelColorsByModel(phone).map { it.name })
        assertEquals(listOf("Space Gray", "Black"), client.getDeviceModel(phone)?.colors)
        assertTrue(client.getDeviceColorsWithSpaces().any { it.modelId == phone && it.name == "Space Gray" })
        client.createBulkDeviceModelColors("""[{"model_id": $other, "name": "Red", "sort_order": 1}]""")
        // Colors of several models are expected with phone's before other's, each model's colors
        // in sort order.
        assertEquals(listOf("Space Gray", "Black", "Red"), client.getDeviceModelColorsByModelIds(listOf(phone, other)).map { it.name })
        client.deleteDeviceModelColor(phone, "Black")
        assertEquals(listOf("Space Gray"), client.getDeviceModelColorsByModel(phone).map { it.name })
        val capacity = client.createOrUpdateDeviceModelCapacity(phone, 128)
        // insertOrSelectDeviceModelCapacity on an existing model and capacity returns the row
        // created just before instead of adding one.
        assertEquals(capacity, client.insertOrSelectDeviceModelCapacity(phone, 128)?.id)
        client.createBulkDeviceModelCapacities("""[{"model_id": $other, "capacity": 32}]""")
        assertEquals(listOf(128, 32), client.getDeviceModelCapacitiesByModelIds(listOf(phone, other)).map { it.capacity })
        // A capacity is resolved from model name, brand name and size, and
        // getDeviceInfoByCapacityId gives the size as the text 128.
        assertEquals(listOf(capacity, "Phone $u"), client.getDeviceModelCapacity("Phone $u", "Brand $u", 128)!!.let { listOf(it.id, it.modelName) })
        assertEquals(DeviceInfo("Brand $u", "Phone $u", "128"), client.getDeviceInfoByCapacityId(capacity))
        client.deleteDeviceModelCapacity(capacity)
        assertEquals(emptyList<Any>(), client.getDeviceModelCapacities(phone))
    }

    @Test
    fun `sets, reads and deletes a brand's check-in configurations`() = runBlocking {
        val brand = client.createOrUpdateDeviceBrand(0, "Brand $u")
        client.createOrUpdateDeviceBrandConfiguration(DeviceBrandConfiguration(brand, CheckinFeatureTypes.CHECK_INS, "a"))
        // Same brand and CHECK_INS type as the previous call, so its value b replaces a rather
        // than adding a row.
        client.createOrUpdateDeviceBrandConfiguration(DeviceBrandConfiguration(brand, CheckinFeatureTypes.CHECK_INS, "b"))
        client.createOrUpdateDeviceBrandConfiguration(DeviceBrandConfiguration(brand, CheckinFeatureTypes.BUYBACK, null))
        // The results are sorted by type name because their order is not what this test checks.
        assertEquals(
            listOf(DeviceBrandConfiguration(brand, CheckinFeatureTypes.BUYBACK, null), DeviceBrandConfiguration(brand, CheckinFeatureTypes.CHECK_INS, "b")),
            client.getAllBrandConfigurations().filter { it.brandId == brand }.sortedBy { it.type.name })
        // Deleting by brand removes the configurations of every type for that brand.
        client.deleteBrandConfigurationsByBrand(brand)
        assertEquals(emptyList<Any>(), client.getAllBrandConfigurations().filter { it.brandId == brand })
    }

    /**
     * An organization's offering is the set of device types, brands, models and issues linked to
     * it.
     */
    @Test
    fun `keeps an organization's device offering`() = runBlocking {
        val (brand, phone, other) = catalogue()
        client.createOrganizationDeviceType(org, SMARTPHONE)
        client.createOrganizationDeviceBrand(org, brand)
        client.createOrganizationDeviceModel(org, phone)
        client.createOrganizationDeviceModel(org, other)
        client.createDeviceIssue("Screen $u", SMARTPHONE)
        val issue = client.getDeviceIssues().single { it.name == "Screen $u" }
        client.createOrganizationDeviceIssue(org, issue.id)
        assertEquals(listOf(SMARTPHONE), client.getOrganizationDeviceTypes(org))
        assertEquals(listOf("Brand $u"), client.getOrganizationDeviceBrands(org))
        assertEquals(listOf(brand), client.getOrganizationAllDeviceBrands(org).map { it.id })
        assertEquals(listOf(brand), client.getOrganizationDeviceBrandsByDeviceType(org, "SMARTPHONE").map { it.id })
        // Without paging, getOrganizationDeviceModels returns model names; the paged overload
        // returns model objects.
        assertEquals(listOf("Phone $u", "Watch $u"), client.getOrganizationDeviceModels(org))
        // With 1 and 5 as paging arguments phone is skipped and other is returned, so the first
        // argument acts as an offset and the second as a limit.
        assertEquals(listOf(other), client.getOrganizationDeviceModels(org, 1, 5).map { it.id })
        assertEquals(listOf(phone, other), client.getOrganizationModels(org).map { it.id })
        assertEquals(listOf(phone), client.getOrganizationDeviceModelsByDeviceTypeAndDeviceBrands(org, "SMARTPHONE", brand).map { it.id })
        // This overload takes the paging arguments first and the model ids after, and again skips
        // phone.
        assertEquals(listOf(OrganizationDeviceModel(org, other)), client.getOrganizationDeviceModelsByModelIds(1, 5, listOf(phone, other)))
        assertEquals(listOf(issue), client.getOrganizationDeviceIssues(org))
        // The same paging leaves the issue list empty, since its only row is skipped.
        assertEquals(emptyList<Any>(), client.getOrganizationDeviceIssues(org, 1, 5))
        assertEquals(listOf(issue), client.getOrganizationDeviceIssuesByDeviceType(org, "SMARTPHONE"))
        // Both deletes take only the model or brand id; afterwards other stays in the offering and
        // the brand list is empty.
        client.deleteDeviceModelOrganization(phone)
        client.deleteDeviceBrandOrganization(brand)
        assertEquals(listOf(listOf(OrganizationDeviceModel(org, other)), emptyList()),
            listOf(client.getOrganizationDeviceModelsByModelIds(listOf(phone, other)), client.getOrganizationDeviceBrands(org)))
    }

    @Test
    fun `creates a store price, keeps it unless asked to update, and lists the store's prices`() = runBlocking {
        val (brand, phone, _) = catalogue()
        client.createDeviceIssue("Battery $u", SMARTPHONE)
        val issue = client.getDeviceIssues().single { it.name == "Battery $u" }.id
        val created = DeviceIssuePricing(store, phone, "Phone $u", issue, "Battery $u", 99.0, false)
        assertEquals(created, client.createOrUpdateStoreDeviceIssuePrice(phone, issue, store, 99.0, false))
        // Without shouldUpdate, an existing price is left as it was and returned unchanged, even
        // though a new price and flag are passed.
        assertEquals(created, client.createOrUpdateStoreDeviceIssuePrice(phone, issue, store, 120.0, true))
        // With shouldUpdate true, the same call writes the new price and flag.
        assertEquals(created.copy(price = 120.0, ignorePrice = true),
            client.createOrUpdateStoreDeviceIssuePrice(phone, issue, store, 120.0, true, shouldUpdate = true))
        // updateStoreDeviceIssuePrice clears the price to null; the expected row keeps ignorePrice
        // true from the write before.
        assertEquals(created.copy(price = null, ignorePrice = true), client.updateStoreDeviceIssuePrice(phone, issue, store, null, false))
        // The expected row combines type, brand, model and issue names with the price for the
        // store's priced issue.
        assertEquals(listOf(DeviceDataBookingManager("SMARTPHONE", brand, "Brand $u", phone, "Phone $u", issue, "Battery $u", null, true, 1)),
            client.getOrganizationStoreDeviceData(store))
    }

    @Test
    fun `keeps an organization's issue price list and drills down type, brand, model, issue`() = runBlocking {
        val brand = client.createOrUpdateDeviceBrand(0, "Brand $u")
        assertTrue(client.insertOrUpdateOrganizationRelationshipDeviceIssuePrice(org, SMARTPHONE, brand, "Phone $u", "Screen", 50.0, true))
        // Prices are matched on type, brand, model name and issue name, so this second insert
        // changes 50.0 to 60.0 and flips the flag, leaving one row.
        assertTrue(client.insertOrUpdateOrganizationRelationshipDeviceIssuePrice(org, SMARTPHONE, brand, "Phone $u", "Screen", 60.0, false))
        val price = OrganizationDeviceIssuePriceModel(SMARTPHONE, brand, "Brand $u", "Phone $u", "Screen", 60.0, false)
        assertEquals(listOf(price), client.getOrganizationRelationshipDeviceIssuePricesByOrganizationId(org))
        // Each drill-down level filters by the choices above it and fills only the fields up to
        // its own level, as the shorter OrganizationDeviceIssuePriceModel values show.
        assertEquals(listOf("SMARTPHONE"), client.getOrganizationDeviceTypesByIssuePrices(org))
        assertEquals(listOf(OrganizationDeviceIssuePriceModel(SMARTPHONE, brand, "Brand $u")), client.getOrganizationDeviceBrandsByIssuePrices(org, SMARTPHONE))
        assertEquals(listOf(OrganizationDeviceIssuePriceModel(SMARTPHONE, brand, "Brand $u", "Phone $u")),
            client.getOrganizationDeviceModelsByIssuePrices(org, SMARTPHONE, brand))
        assertEquals(listOf(price), client.getOrganizationDeviceIssuesPrices(org, SMARTPHONE, brand, "Phone $u"))
    }

    /**
     * Advertising is created inactive, then activated, and it counts views and clicks per store.
     */
    @Test
    fun `keeps review advertising, its activation, permissions and per-store views and clicks`() = runBlocking {
        val ad = client.createDeviceReviewAdvertising(
            DeviceReviewAdvertising(0, DeviceReviewAdvertisingTypes.IMAGE, "Ad $u", 5, null, "a.png", null, "https://ad.test", false))!!
        assertEquals(listOf("Ad $u", false), listOf(ad.name, ad.active))
        assertTrue(client.activateDeviceReviewAdvertising(ad.id, true)!!.active)
        // createOrUpdateDeviceReviewAdvertising changes name and type but keeps active as set by
        // activateDeviceReviewAdvertising.
        val renamed = client.createOrUpdateDeviceReviewAdvertising(ad.copy(name = "Video $u", type = DeviceReviewAdvertisingTypes.VIDEO))!!
        assertEquals(ad.copy(name = "Video $u", type = DeviceReviewAdvertisingTypes.VIDEO, active = true), renamed)
        // An insight is kept per store and advertising, so writing it again with 4 views updates
        // the same row.
        val insight = client.createOrUpdateDeviceReviewAdvertisingInsight(DeviceReviewAdvertisingInsight(0, store, ad.id, 3, 1))!!
        assertEquals(insight.copy(views = 4), client.createOrUpdateDeviceReviewAdvertisingInsight(insight.copy(views = 4)))
        assertEquals(4, client.getDeviceReviewAdvertisingInsight(store, ad.id)?.views)
        // getDeviceReviewsAdvertising attaches this store's insight to each advertising it lists.
        assertEquals(4, client.getDeviceReviewsAdvertising(store).single { it.id == ad.id }.insight?.views)
        // The permission makes the advertising visible to the organization through
        // getDeviceReviewAdvertisingByOrganization.
        assertTrue(client.createOrUpdateDeviceReviewAdvertisingPermission(ad.id, org))
        assertEquals(listOf(ad.id), client.getDeviceReviewAdvertisingByOrganization(org, store).map { it.id })
        assertEquals(listOf(store), client.getAllDeviceReviewsAdvertising().single { it.id == ad.id }.insights.map { it.storeId })
        client.activateDeviceReviewAdvertising(ad.id, false)
        assertEquals(false, client.getDeviceReviewAdvertising(ad.id)?.active)
        // Once deactivated, the advertising no longer appears in the store's list, though
        // getDeviceReviewAdvertising still finds it by id.
        assertTrue(client.getDeviceReviewsAdvertising(store).none { it.id == ad.id })
    }
}
