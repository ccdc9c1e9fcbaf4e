/*
 * Creates inventory items in bulk, then links each stored item to device brands, device types,
 * device models and SKUs. The main closure first resolves all brand and model names with two
 * GraphQL queries. It then turns each input into an InventoryItemBulk and sends the items in
 * chunks of 100 as JSON. Next it reads each item back by its field values to get its id and
 * gathers the four kinds of link rows. Each link list goes to its own closure, started with async
 * in the given scope. The links are built only after every item insert has returned, because they
 * need the stored ids.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.apiclient.device.toDeviceBrand
import com.lantenix.apiclient.device.toDeviceModel
import com.lantenix.client.model.checkin.BulkInventoryItem
import com.lantenix.client.model.checkin.CheckinInventoryPartTypes
import com.lantenix.client.model.checkin.InventoryItemBrandMigration
import com.lantenix.client.model.checkin.InventoryItemBulk
import com.lantenix.client.model.checkin.InventoryItemDeviceTypeMigration
import com.lantenix.client.model.checkin.InventoryItemModelMigration
import com.lantenix.client.model.checkin.InventorySkuMigration
import com.lantenix.client.model.checkin.toCheckinInventoryPartTypes
import com.lantenix.service.graphql.GetDeviceBrandsByNamesQuery
import com.lantenix.service.graphql.GetDeviceModelsByNamesQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * A suspend function type over CoroutineScope; the scope is used only to start the four concurrent
 * link inserts at the end.
 */
internal class InventoryClientBulkInsertInventoryItemsClosure2(
    private val items: List<BulkInventoryItem>,
    private val client: InventoryClient
) : suspend (CoroutineScope) -> List<Unit> {

    override suspend fun invoke(scope: CoroutineScope): List<Unit> {
        // Names are merged across all items and deduplicated, so each name is queried only once.
        val brandNames = items.map { it.brandNames }.flatten().distinct()
        val modelNames = items.map { it.modelNames }.flatten().distinct()
        val brandQuery = client.graphileClient
            .query(GetDeviceBrandsByNamesQuery(brandNames))
            .lanteNixExecute()
        val modelQuery = client.graphileClient
            .query(GetDeviceModelsByNamesQuery(modelNames))
            .lanteNixExecute()
        // A null connection or null node list becomes an empty list, so such an item simply gets
        // no brand links instead of failing.
        val brands = brandQuery.lanteNixData().deviceBrands?.nodes?.map { it.deviceBrandFragment.toDeviceBrand() } ?: listOf()
        val models = modelQuery.lanteNixData().deviceModels?.nodes?.map { it.deviceModelFragment.toDeviceModel() } ?: listOf()
        val inventoryItemsData = items.map {
            // A part type matching no known entry is treated as a custom "other" part
            val isOtherPartType = !CheckinInventoryPartTypes.entries.map { part ->
                part.toString()
            }.contains(it.partType.uppercase().replace(" ", "_"))
            // Input is normalized before the check, so "hard drive" is compared as "HARD_DRIVE"
            // against each entry's toString().
            val otherPart = if (isOtherPartType) {
                // One lookup per item with a custom part type, run one after another inside map.
                client.getOtherPartType(
                    storeId = it.storeId,
                    name = it.partType,
                    category = it.category
                )
            } else {
                null
            }

            // Either partType or otherPartId is filled, never both; otherPartId stays null if the
            // lookup returned null.
            InventoryItemBulk(
                deviceGroupId = it.storeId,
                category = it.category.toString(),
                name = it.name,
                partType = if (!isOtherPartType) it.partType.uppercase().replace(" ", "_") else null,
                otherPartId = otherPart?.id,
                trackInventory = it.trackInventory,
                onShelf = it.onShelf,
                inOrders = it.inOrders,
                unitCost = it.unitCost,
                sellingPrice = it.sellingPrice,
                isActive = true,
                taxable = it.taxable
            )
        }
        val insertBatch = 100
        // Ceiling division: 250 items give 2 + 1 = 3 chunks (0–100, 100–200, 200–250); 0 items
        // give 0 chunks, so nothing is sent.
        val numChunks = inventoryItemsData.size / insertBatch + if (inventoryItemsData.size % insertBatch == 0) 0 else 1
        repeat(numChunks) {
            val start = it * insertBatch
            val end = minOf(start + insertBatch, inventoryItemsData.size)
            // subList is a view of the list, and it is encoded at once, before the next chunk is
            // taken.
            val chunk = inventoryItemsData.subList(start, end)
            val s = Json.encodeToString<List<InventoryItemBulk>>(chunk)
            // Chunks are sent in order, and each call finishes before the next chunk is encoded.
            client.bulkInsertInventoryItemsNoIds(s)
        }
        val inventoryItemsBrandData = mutableListOf<InventoryItemBrandMigration>()
        val inventoryItemDeviceTypes = mutableListOf<InventoryItemDeviceTypeMigration>()
        val inventoryItemDeviceModels = mutableListOf<InventoryItemModelMigration>()
        val inventoryItemSkus = mutableListOf<InventorySkuMigration>()
        items.forEach { item ->
            val isOtherPartType = !CheckinInventoryPartTypes.entries.map { part ->
                part.toString()
            }.contains(item.partType.uppercase().replace(" ", "_"))
            // The stored item is found by the same values that were inserted, with enabled
            // matching the isActive = true sent above.
            val actualInventoryItem = client.getMigrationInventoryItem(
                storeId = item.storeId,
                category = item.category,
                name = item.name,
                partType = if (!isOtherPartType) item.partType.toCheckinInventoryPartTypes() else null,
                otherPartType = if (isOtherPartType) item.partType else null,
                trackInventory = item.trackInventory,
                onShelf = item.onShelf,
                inOrders = item.inOrders,
                unitCost = item.unitCost,
                sellingPrice = item.sellingPrice,
                enabled = true,
                taxable = item.taxable
            )
            // If no stored item matches, this input gets no brand, type, model or SKU links.
            if (actualInventoryItem != null) {
                // Both sides are lowercased, trimmed and stripped of spaces, so "Apple Inc"
                // matches a stored "appleinc". Only brands returned by the query can be linked.
                val brandNames = item.brandNames.map { it.lowercase().trim().replace(" ", "") }
                brands.filter {
                    brandNames.contains(it.name.lowercase().trim().replace(" ", ""))
                }.forEach {
                    inventoryItemsBrandData.add(
                        InventoryItemBrandMigration(
                            inventoryItemId = actualInventoryItem.id,
                            deviceBrandId = it.id
                        )
                    )
                }
                // Device types are stored by toString() without being checked against any lookup.
                item.deviceTypes.forEach { deviceType ->
                    inventoryItemDeviceTypes.add(
                        InventoryItemDeviceTypeMigration(
                            actualInventoryItem.id,
                            deviceType.toString()
                        )
                    )
                }
                // Models are matched with the same normalization as brands, against the names
                // returned by the model query.
                val modelNames = item.modelNames.map { it.lowercase().trim().replace(" ", "") }
                models.filter {
                    modelNames.contains(it.name.lowercase().trim().replace(" ", ""))
                }.forEach {
                    inventoryItemDeviceModels.add(
                        InventoryItemModelMigration(
                            actualInventoryItem.id,
                            it.id
                        )
                    )
                }
                // SKUs are copied as given, one row per SKU.
                item.skus.forEach { sku ->
                    inventoryItemSkus.add(
                        InventorySkuMigration(actualInventoryItem.id, sku)
                    )
                }
            }
        }
        // The four inserts run concurrently. awaitAll returns four Units once all succeed and
        // throws if any of them fails.
        return listOf(
            scope.async(block = InventoryClientBulkInsertInventoryItemsClosure2x2(inventoryItemsBrandData, client)),
            scope.async(block = InventoryClientBulkInsertInventoryItemsClosure2x3(inventoryItemDeviceTypes, client)),
            scope.async(block = InventoryClientBulkInsertInventoryItemsClosure2x4(inventoryItemDeviceModels, client)),
            scope.async(block = InventoryClientBulkInsertInventoryItemsClosure2x5(inventoryItemSkus, client))
        ).awaitAll()
    }
}

// The four link lists of the migration, each sent as JSON text to its bulk insert.
internal class InventoryClientBulkInsertInventoryItemsClosure2x2(
    private val brands: List<InventoryItemBrandMigration>,
    private val client: InventoryClient
) : suspend (CoroutineScope) -> Unit {
    /**
     * The whole brand list is sent in one request, without the chunking used for items; an empty
     * list is still sent as "[]".
     */
    override suspend fun invoke(scope: CoroutineScope) = client.bulkInsertInventoryItemBrands(Json.encodeToString(brands))
}

internal class InventoryClientBulkInsertInventoryItemsClosure2x3(
    private val deviceTypes: List<InventoryItemDeviceTypeMigration>,
    private val client: InventoryClient
) : suspend (CoroutineScope) -> Unit {
    /**
     * Sends every device-type link row in a single JSON request.
     */
    override suspend fun invoke(scope: CoroutineScope) = client.bulkInsertInventoryItemDeviceTypes(Json.encodeToString(deviceTypes))
}

internal class InventoryClientBulkInsertInventoryItemsClosure2x4(
    private val models: List<InventoryItemModelMigration>,
    private val client: InventoryClient
) : suspend (CoroutineScope) -> Unit {
    /**
     * Sends every model link row in a single JSON request.
     */
    override suspend fun invoke(scope: CoroutineScope) = client.bulkInsertInventoryItemDeviceModels(Json.encodeToString(models))
}

internal class InventoryClientBulkInsertInventoryItemsClosure2x5(
    private val skus: List<InventorySkuMigration>,
    private val client: InventoryClient
) : suspend (CoroutineScope) -> Unit {
    /**
     * Sends every SKU row in a single JSON request.
     */
    override suspend fun invoke(scope: CoroutineScope) = client.bulkInsertInventoryItemSkus(Json.encodeToString(skus))
}
