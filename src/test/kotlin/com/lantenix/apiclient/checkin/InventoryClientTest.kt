/*
 * Exercises InventoryClient end to end. Each test instance draws a random store id and a random
 * suffix u, so names such as "Acme $u" and SKUs such as "L-$u" are unlikely to meet rows from
 * other runs. Brands and models are made through DeviceClient on the same GraphileApiClient. Their
 * names are then handed to InventoryClient as plain strings, which it resolves to links. The item
 * helper builds a PARTS item with fixed prices that tests copy and vary, then write through the
 * client and read back with getInventoryItemById or the search methods, comparing whole values or
 * picked fields.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.apiclient.device.DeviceClient
import com.lantenix.client.model.checkin.*
import com.lantenix.client.model.checkin.CheckinInventoryCategories.ACCESSORIES
import com.lantenix.client.model.checkin.CheckinInventoryCategories.PARTS
import com.lantenix.client.model.device.DeviceTypes.OTHER
import com.lantenix.client.model.device.DeviceTypes.SMARTPHONE
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import kotlin.random.Random

/** InventoryClient's jobs against the stand-in; each test works in a store of its own. */
class InventoryClientTest {
    /**
     * Every client in the test shares this one API connection, so brands and models written
     * through DeviceClient are the ones InventoryClient links to.
     */
    private val api = GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token"))
    private val client = InventoryClient(api)
    private val devices = DeviceClient(api)
    /**
     * A fresh random store per instance keeps each test's items, other parts and SKUs apart; the
     * range starts at 1, so it is never zero.
     */
    private val store = Random.nextInt(1, Int.MAX_VALUE)
    /**
     * Suffix added to brand, model and SKU names so lookups by name match only this instance's
     * rows.
     */
    private val u = Random.nextInt(1, Int.MAX_VALUE)

    /**
     * Called with id 0; the returned Int is the brand id that tests pass on to links, models and
     * configurations.
     */
    private suspend fun brand(name: String) = devices.createOrUpdateDeviceBrand(0, "$name $u")
    /**
     * Creates a smartphone model under the brand and reads it back in full, because tests compare
     * whole model objects inside items; the !! fails the test if the read finds nothing.
     */
    private suspend fun model(brand: Int, name: String) = devices.getDeviceModel(devices.createOrUpdateDeviceModel(0, "SMARTPHONE", brand, "$name $u", 1))!!

    /**
     * Defaults give 5 on shelf, 2 in orders, cost 10, price 25 and a SCREEN part type; tests pass
     * partType = null with an otherPartType when the item should carry a store-specific part name
     * instead.
     */
    private fun item(name: String, onShelf: Int = 5, inOrders: Int = 2, partType: CheckinInventoryPartTypes? = CheckinInventoryPartTypes.SCREEN, otherPartType: String? = null) =
        InventoryItem(storeId = store, category = PARTS, name = name, partType = partType, otherPartType = otherPartType,
            trackInventory = true, onShelf = onShelf, inOrders = inOrders, unitCost = 10.0, sellingPrice = 25.0, taxable = true)

    @Test
    fun `an item is saved with its links, updated, moved and deleted`() = runBlocking {
        val acme = brand("Acme")
        val phone = model(acme, "Phone")
        // The brand list holds "nobody", which matches no brand; the save still succeeds, and only
        // the phone model ends up linked.
        val id = client.createInventoryItem(item("Lens", otherPartType = "Lens kit", partType = null), listOf(SMARTPHONE), listOf("L-$u"), listOf("Acme $u", "nobody"), listOf("Phone $u"))
        val saved = client.getInventoryItemById(id)!!
        // The whole saved item is compared with the input plus the new id, creation time, SKUs and
        // resolved model, so any field the client drops or alters fails here.
        assertEquals(item("Lens", otherPartType = "Lens kit", partType = null).copy(id = id, createdOn = saved.createdOn, skus = listOf("L-$u"), deviceModels = listOf(phone)), saved)
        // Saved again under its store, category and name, it keeps its id and adds no links.
        assertEquals(id, client.createOrUpdateInventoryItem(saved.copy(onShelf = 9)))
        assertEquals(9, client.getInventoryItemById(id)!!.onShelf)
        // A full update replaces name, price and part type, and sending otherPartType null clears
        // the "Lens kit" text set at creation.
        client.updateInventoryItem(saved.copy(name = "Lens 2", sellingPrice = 30.0, otherPartType = null, partType = CheckinInventoryPartTypes.CAMERA))
        assertEquals(listOf("Lens 2", 30.0, CheckinInventoryPartTypes.CAMERA, null), client.getInventoryItemById(id)!!.let { listOf(it.name, it.sellingPrice, it.partType, it.otherPartType) })

        val other = brand("Other")
        val watch = model(other, "Watch")
        // The move text "screen protector" matches a known part type and becomes SCREEN_PROTECTOR;
        // the link lists replace the old ones, so the phone link gives way to the watch.
        client.moveInventoryItem(MoveInventoryItem(client.getInventoryItemById(id)!!, ACCESSORIES, "screen protector", listOf(OTHER), listOf("Other $u"), listOf("Watch $u")))
        val moved = client.getInventoryItemById(id)!!
        assertEquals(listOf(ACCESSORIES, CheckinInventoryPartTypes.SCREEN_PROTECTOR, null, listOf(watch)), listOf(moved.category, moved.partType, moved.otherPartType, moved.deviceModels))
        // A part type of no known kind becomes the item's other part.
        client.createInventoryItemOtherPart(InventoryItemOtherPart(0, store, ACCESSORIES, "Strap"))
        client.moveInventoryItem(MoveInventoryItem(moved, ACCESSORIES, "Strap", listOf(), listOf(), listOf()))
        // Empty link lists on a move clear the models, so the watch link from the previous move is
        // gone.
        assertEquals(listOf(null, "Strap", listOf<Any>()), client.getInventoryItemById(id)!!.let { listOf(it.partType, it.otherPartType, it.deviceModels) })
        // With no new part type the other part stays; new text the store has no other part of becomes one.
        client.moveInventoryItem(MoveInventoryItem(client.getInventoryItemById(id)!!, ACCESSORIES, null, listOf(), listOf(), listOf()))
        assertEquals(listOf(null, "Strap"), client.getInventoryItemById(id)!!.let { listOf(it.partType, it.otherPartType) })
        client.moveInventoryItem(MoveInventoryItem(client.getInventoryItemById(id)!!, ACCESSORIES, "Band", listOf(), listOf(), listOf()))
        assertEquals("Band", client.getInventoryItemById(id)!!.otherPartType)

        // After deletion getInventoryItemById gives null rather than throwing.
        client.deleteInventoryItem(id)
        assertNull(client.getInventoryItemById(id))
    }

    @Test
    fun `single links are written and SKUs replaced`() = runBlocking {
        // The item has no id yet, so this call creates it and returns the new id that the links
        // below refer to.
        val id = client.createOrUpdateInventoryItem(item("Battery"))
        val acme = brand("Acme")
        val phone = model(acme, "Phone")
        // Each single-link create returns a positive id, checked here for brand, device type,
        // model and SKU links.
        assertTrue(client.createInventoryItemBrand(InventoryItemBrand(id, acme)) > 0)
        assertTrue(client.createInventoryItemDeviceType(InventoryItemDeviceType(id, SMARTPHONE)) > 0)
        assertTrue(client.createInventoryItemDeviceModel(InventoryItemDeviceModel(id, phone)) > 0)
        assertTrue(client.createInventoryItemSku(InventoryItemSku(id, "A-$u")) > 0)
        // Other parts belong to a store and category; "Flex" is read back under PARTS below.
        client.createInventoryItemOtherPart(InventoryItemOtherPart(0, store, PARTS, "Flex"))
        // Other devices are tied to the store, not to an item.
        assertTrue(client.createInventoryItemOtherDevice(InventoryItemOtherDevice(storeId = store, deviceName = "Drone")) > 0)
        // The SKU list goes over as JSON text; A-$u is not in it and is gone afterwards, so the
        // call replaces the item's SKUs rather than adding to them.
        client.updateInventorySkus(id, Json.encodeToString(listOf(InventorySkuMigration(id, "B-$u"), InventorySkuMigration(id, "C-$u"))))

        assertEquals(listOf("B-$u", "C-$u"), client.getInventoryItemById(id)!!.skus)
        // Model links come back as pairs of item id and full model object.
        assertEquals(listOf(InventoryItemDeviceModel(id, phone)), client.getInventoryModelsByItemId(id))
        assertEquals(listOf("Flex"), client.findInventoryOtherPartsByStore(PARTS, store).map { it.name })
        assertEquals(listOf("Drone"), client.getOtherItemsByStore(store).map { it.deviceName })
    }

    @Test
    fun `a store's items are browsed, searched and counted`() = runBlocking {
        val acme = brand("Acme")
        model(acme, "Phone")
        val screen = client.createInventoryItem(item("Screen X", onShelf = 3, inOrders = 1), listOf(SMARTPHONE), listOf("S-$u"), listOf("Acme $u"), listOf("Phone $u"))
        val screen2 = client.createInventoryItem(item("Screen Y", onShelf = 4, inOrders = 0).copy(unitCost = 20.0), listOf(OTHER), listOf(), listOf(), listOf())
        client.createInventoryItem(item("Cable", partType = null, otherPartType = "Cables"), listOf(), listOf(), listOf(), listOf())

        // The text "  SCREEN " still finds both screens and leaves out Cable, so it is trimmed and
        // matched without regard to case; the last two arguments are offset 0 and limit 10.
        assertEquals(listOf("Screen X", "Screen Y"), client.getInventoryItemsByStore("  SCREEN ", store, 0, 10).map { it.name })
        // Offset 1 skips Screen X, so results come in the order Screen X, Screen Y.
        assertEquals(listOf("Screen Y"), client.getInventoryItemsByStore("screen", store, 1, 10).map { it.name })
        // Items similar to Screen X are returned without Screen X itself.
        assertEquals(listOf(screen2), client.getSimilarInventoryItemByStore("screen", store, screen).map { it.id })

        // The part-type filter "screen" matches both screens; limit 1 cuts the item list to Screen
        // X but not the counts.
        val all = client.searchAllInventoryItemsByStore("", store, PARTS, listOf(), listOf(), listOf(), listOf("screen"), 0, 1)
        // The counts cover both matches: 2 items, 1 in orders (1 + 0), 7 on shelf (3 + 4), a unit
        // cost of 15 as the mean of 10 and 20, and a selling price of 25.
        assertEquals(CountInventoryItem(2, 1, 7, 15.0, 25.0), all.counts)
        assertEquals(listOf("Screen X"), all.items.map { it.name })
        // "s-$u" matches SKU S-$u and "acme $u" matches Acme $u despite case; with the type, model
        // and part-type filters as well, only Screen X qualifies.
        val byBrand = client.searchAllInventoryItemsByStore("s-$u", store, PARTS, listOf(SMARTPHONE), listOf("acme $u"), listOf("Phone $u"), listOf("Screen"), 0, 10)
        assertEquals(listOf(screen), byBrand.items.map { it.id })
        // The part-type filter "cables" also matches the other part text "Cables" on an item with
        // no known part type.
        assertEquals(listOf("Cable"), client.searchAllInventoryItemsByStore("", store, PARTS, listOf(), listOf(), listOf(), listOf("cables"), 0, 10).items.map { it.name })

        val ids = mutableListOf<Int>()
        // Pages of 50 use the list size as the offset, and addAll returns false on an empty page,
        // which ends the loop; other stores' items come along too, hence containsAll.
        do { val page = client.getInventoryItems(50, ids.size).map { it.id } } while (ids.addAll(page))
        assertTrue(ids.containsAll(listOf(screen, screen2)))
    }

    @Test
    fun `SKUs, other parts and other devices are looked up`() = runBlocking {
        val id = client.createInventoryItem(item("Glass"), listOf(), listOf("G-$u"), listOf(), listOf())
        // A second instance has its own random store, while "G-$u" uses this instance's suffix, so
        // both stores hold the same SKU text.
        val elsewhere = InventoryClientTest()
        val otherId = elsewhere.client.createInventoryItem(elsewhere.item("Glass"), listOf(), listOf("G-$u"), listOf(), listOf())
        // The SKU lookup is bound to one store and returns only this store's row, not the other
        // instance's.
        assertEquals(listOf(InventoryItemSku(id, "G-$u")), client.getSkus(store, "G-$u"))
        assertEquals(listOf(InventoryItemSku(otherId, "G-$u")), elsewhere.client.getSkusByStore(elsewhere.store))
        client.createInventoryItemOtherPart(InventoryItemOtherPart(0, store, PARTS, "Flex"))
        assertEquals("Flex", client.getOtherPartType(store, "Flex", PARTS)!!.name)
        // The same name under another category finds nothing.
        assertNull(client.getOtherPartType(store, "Flex", ACCESSORIES))
        // Bulk inserts take a JSON array as text, with camelCase field names.
        client.bulkInsertInventoryItemOtherDevices("""[{"storeId": $store, "deviceName": "Kiosk"}]""")
        client.bulkInsertInventoryItemOtherParts("""[{"storeId": $store, "category": "PARTS", "name": "Hinge"}]""")
        assertEquals(listOf("Kiosk"), client.getOtherItemsByStore(store).map { it.deviceName })
        // Both the single insert and the bulk insert show up, Flex before Hinge.
        assertEquals(listOf("Flex", "Hinge"), client.findInventoryOtherPartsByStore(PARTS, store).map { it.name })
    }

    @Test
    fun `one unit moves between shelf and orders`() = runBlocking {
        val id = client.createOrUpdateInventoryItem(item("Port", onShelf = 1, inOrders = 0))
        suspend fun counts() = client.getInventoryItemById(id)!!.let { it.onShelf to it.inOrders }
        // reduceStock = true moves one unit from the shelf to orders: 1 and 0 become 0 and 1.
        client.handleInventoryItemStock(id, reduceStock = true)
        assertEquals(0 to 1, counts())
        // From an empty shelf the count goes below zero.
        client.handleInventoryItemStock(id, reduceStock = true)
        assertEquals(-1 to 2, counts())
        // reduceStock = false moves one back: from -1 and 2, three calls raise the shelf to 0, 1
        // and 2, while orders go to 1, then 0, and then stay at 0 rather than -1.
        client.handleInventoryItemStock(id, reduceStock = false)
        client.handleInventoryItemStock(id, reduceStock = false)
        client.handleInventoryItemStock(id, reduceStock = false)
        assertEquals(2 to 0, counts())
        // No item has this id; the test only needs the call to finish without throwing.
        client.handleInventoryItemStock(Int.MAX_VALUE, reduceStock = true)
    }

    @Test
    fun `brand configurations are set and read`() = runBlocking {
        val acme = brand("Acme")
        val other = brand("Other")
        // The first write for a brand and feature returns a positive id.
        assertTrue(client.createOrUpdateDeviceBrandConfiguration(DeviceBrandConfiguration(acme, CheckinFeatureTypes.CHECK_INS, "IMEI")) > 0)
        // The same brand and feature again replaces "IMEI" with "Serial" rather than adding a
        // second row, as the expected list shows.
        client.createOrUpdateDeviceBrandConfiguration(DeviceBrandConfiguration(acme, CheckinFeatureTypes.CHECK_INS, "Serial"))
        client.createOrUpdateDeviceBrandConfiguration(DeviceBrandConfiguration(other, CheckinFeatureTypes.BUYBACK, null))
        val expected = listOf(DeviceBrandConfiguration(acme, CheckinFeatureTypes.CHECK_INS, "Serial"), DeviceBrandConfiguration(other, CheckinFeatureTypes.BUYBACK, null))
        // Results come back in the order of the ids passed, and the null value stays null.
        assertEquals(expected, client.getDeviceBrandConfigurationsByIds(listOf(acme, other)))
        // The unfiltered read holds other brands' configurations too, hence containsAll.
        assertTrue(client.getDeviceBrandsConfigurations().containsAll(expected))
    }

    @Test
    fun `merged brands and models take their items along`() = runBlocking {
        val acme = brand("Acme")
        val kept = brand("Kept")
        val (a, b, c) = listOf(model(acme, "A"), model(acme, "B"), model(kept, "C"))
        val one = client.createOrUpdateInventoryItem(item("One"))
        val two = client.createOrUpdateInventoryItem(item("Two"))
        client.createInventoryItemBrand(InventoryItemBrand(one, acme))
        // Model links here are made from an item id and a model id.
        client.createInventoryItemModel(one, a.id)
        client.createInventoryItemModel(two, a.id)
        client.createInventoryItemModel(two, b.id)
        // Every brand link of acme moves to kept, so item one is found by "Kept $u" at the end.
        client.updateInventoryItemBrands(acme, kept)
        // Links to model a move to model b; item two already had b, and the result shows one b
        // link for it, not two.
        client.updateInventoryItemModels(a.id, b.id)
        // Looking up a and b now returns only b links, item two's before item one's.
        assertEquals(listOf(InventoryItemDeviceModel(two, b), InventoryItemDeviceModel(one, b)), client.getInventoryItemsByModels(listOf(a.id, b.id)))
        // This overload takes offset 1 and limit 5 before the ids, so it skips the link of item
        // two and returns that of item one.
        assertEquals(listOf(InventoryItemDeviceModel(one, b)), client.getInventoryItemsByModels(1, 5, listOf(b.id)))
        client.createInventoryItemModel(one, c.id)
        // Deleting model b's relationships removes every item link to b, leaving only item one's
        // link to c.
        client.deleteInventoryItemModelRelationship(b.id)
        assertEquals(listOf(InventoryItemDeviceModel(one, c)), client.getInventoryItemsByModels(listOf(a.id, b.id, c.id)))
        // Item two never had a brand link, so only item one matches the brand "Kept $u".
        assertEquals(listOf(one), client.searchAllInventoryItemsByStore("", store, PARTS, listOf(), listOf("Kept $u"), listOf(), listOf(), 0, 5).items.map { it.id })
    }

    @Test
    fun `items are imported in bulk, the migration with its four link lists`() = runBlocking {
        val acme = brand("Acme")
        val phone = model(acme, "Phone")
        // An explicit random id is written in the JSON so the row can be read back directly by it.
        val id = Random.nextInt(1_000_000, 2_000_000_000)
        // The JSON form inserts the row as given, with camelCase names and the part type in enum
        // spelling.
        client.bulkInsertInventoryItems("""[{"id": $id, "storeId": $store, "category": "PARTS", "name": "Old", "partType": "BATTERY", "trackInventory": true, "onShelf": 1, "inOrders": 0, "unitCost": 1.0, "sellingPrice": 2.0, "enabled": true, "taxable": false}]""")
        assertEquals("Old", client.getInventoryItemById(id)!!.name)

        // Screen A gives the part type as text "screen" plus a device type, brand name, model name
        // and SKU; the names match the brand and model made above.
        val items = listOf(
            BulkInventoryItem(store, PARTS, "Screen A", "screen", true, 2, 0, 5.0, 9.0, true, listOf(SMARTPHONE), listOf("Acme $u"), listOf("Phone $u"), listOf("SA-$u")),
            // An unknown part type becomes the store's other part of that name.
            BulkInventoryItem(store, PARTS, "Gasket", "Gasket ring", false, 0, 0, 1.0, 2.0, false, skus = listOf("GR-$u")),
        )
        // The other part "Gasket ring" exists before the import, and the import puts that text on
        // Gasket as its other part.
        client.createInventoryItemOtherPart(InventoryItemOtherPart(0, store, PARTS, "Gasket ring"))
        // The list overload does the import and returns four entries for these two items.
        assertEquals(4, client.bulkInsertInventoryItems(items).size)
        // single() fails unless exactly one item matches "screen a".
        val screen = client.getInventoryItemsByStore("screen a", store, 0, 5).single()
        // The text "screen" became SCREEN, and the model name became a link to the phone's id.
        assertEquals(listOf(CheckinInventoryPartTypes.SCREEN, listOf("SA-$u"), listOf(phone.id)), listOf(screen.partType, screen.skus, screen.deviceModels.map { it.id }))
        assertEquals(listOf(phone), client.getInventoryItemById(screen.id)!!.deviceModels)
        // Only Screen A has both the SMARTPHONE device type and the Acme brand; Gasket and Old
        // have neither.
        assertEquals(1, client.searchAllInventoryItemsByStore("", store, PARTS, listOf(SMARTPHONE), listOf("Acme $u"), listOf(), listOf(), 0, 5).items.size)
        val gasket = client.getInventoryItemsByStore("gasket", store, 0, 5).single()
        assertEquals(listOf(null, "Gasket ring", listOf("GR-$u")), listOf(gasket.partType, gasket.otherPartType, gasket.skus))
    }
}
