package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.device.toDeviceModel
import com.lantenix.apiclient.device.toSearchDeviceModel
import com.lantenix.client.model.checkin.DeviceBrandConfiguration
import com.lantenix.client.model.checkin.InventoryItem
import com.lantenix.client.model.checkin.InventoryItemDeviceModel
import com.lantenix.client.model.checkin.InventoryItemOtherDevice
import com.lantenix.client.model.checkin.InventoryItemOtherPart
import com.lantenix.client.model.checkin.InventoryItemSku
import com.lantenix.client.model.checkin.toCheckinInventoryPartTypes
import com.lantenix.client.model.checkin.toClientSide
import com.lantenix.client.model.device.toClientSide as toDeviceTypesClientSide
import com.lantenix.service.graphql.fragment.CheckinDeviceConfigurationsFragment
import com.lantenix.service.graphql.fragment.CheckinInventoryItemDeviceModelFragment
import com.lantenix.service.graphql.fragment.CheckinInventoryItemFragment
import com.lantenix.service.graphql.fragment.CheckinInventoryItemOtherDeviceFragment
import com.lantenix.service.graphql.fragment.CheckinInventoryItemOtherPartFragment
import com.lantenix.service.graphql.fragment.CheckinInventoryItemSearchFragment
import com.lantenix.service.graphql.fragment.CheckinInventoryItemSkusFragment

/**
 * Device model links whose model or nested fragment is null are skipped, so deviceModels can be
 * shorter than the link list. SKUs keep the server's order, and duplicates are not removed.
 */
fun CheckinInventoryItemFragment.toInventoryItem(): InventoryItem {
    val deviceModels = checkinInventoryItemDeviceModelsByInventoryItemId
        .nodes
        .mapNotNull {
            it.checkinInventoryItemDeviceModelFragment
                .model
                ?.deviceModelFragment
                ?.toDeviceModel()
        }
    return InventoryItem(
        inventoryItemId = id,
        storeId = storeId,
        category = category.toClientSide(),
        name = name,
        partType = partType?.toClientSide(),
        otherPartName = otherPart?.checkinInventoryItemOtherPartFragment?.name,
        trackInventory = trackInventory,
        onShelf = onShelf,
        inOrders = inOrders,
        unitCost = unitCost,
        sellingPrice = sellingPrice,
        enabled = enabled,
        taxable = taxable,
        createdOn = createdOn,
        skus = checkinInventoryItemSkusesByInventoryItemId.nodes.map { it.checkinInventoryItemSkusFragment.toInventoryItemSku() }
            .map { it.sku },
        deviceModels = deviceModels
    )
}

/**
 * This mirrors toInventoryItem for the lighter search fragment, whose nodes expose model and sku
 * directly instead of through nested fragments. Field mapping should stay aligned between the two.
 */
fun CheckinInventoryItemSearchFragment.toSearchInventoryItem(): InventoryItem {
    val deviceModels = checkinInventoryItemDeviceModelsByInventoryItemId
        .nodes
        .mapNotNull {
            it.model
                ?.deviceModelSearchFragment
                ?.toSearchDeviceModel()
        }
    return InventoryItem(
        inventoryItemId = id,
        storeId = storeId,
        category = category.toClientSide(),
        name = name,
        partType = partType?.toClientSide(),
        otherPartName = otherPart?.name,
        trackInventory = trackInventory,
        onShelf = onShelf,
        inOrders = inOrders,
        unitCost = unitCost,
        sellingPrice = sellingPrice,
        enabled = enabled,
        taxable = taxable,
        createdOn = createdOn,
        skus = checkinInventoryItemSkusesByInventoryItemId.nodes.map { it.sku },
        deviceModels = deviceModels
    )
}

/**
 * Unlike the list mapping in toInventoryItem, a null model here throws NullPointerException
 * instead of being skipped.
 */
fun CheckinInventoryItemDeviceModelFragment.toInventoryItemDeviceModel(): InventoryItemDeviceModel {
    return InventoryItemDeviceModel(
        inventoryItemId = inventoryItemId,
        deviceModel = model!!.deviceModelFragment.toDeviceModel()
    )
}

fun CheckinInventoryItemSkusFragment.toInventoryItemSku(): InventoryItemSku {
    return InventoryItemSku(
        inventoryItemId = inventoryItemId,
        sku = sku,
    )
}

fun CheckinInventoryItemOtherPartFragment.toInventoryItemOtherPart(): InventoryItemOtherPart {
    return InventoryItemOtherPart(
        inventoryItemId = id,
        storeId = storeId,
        category = category.toClientSide(),
        otherPartName = name
    )
}

/**
 * The fragment's storeId is passed as brandId.
 */
fun CheckinInventoryItemOtherDeviceFragment.toInventoryItemOtherDevice(): InventoryItemOtherDevice {
    return InventoryItemOtherDevice(
        id = id,
        brandId = storeId,
        name = deviceName
    )
}

fun CheckinDeviceConfigurationsFragment.toDeviceBrandConfiguration(): DeviceBrandConfiguration {
    return DeviceBrandConfiguration(
        brandId = brandId,
        brandType = type.toDeviceTypesClientSide(),
        openField = openField
    )
}

/**
 * Values that toCheckinInventoryPartTypes rejects are kept unchanged rather than dropped, so the
 * output always has the same size and order as the input. Accepted values become the enum's
 * toString form.
 */
private fun getPartTypes(partTypes: List<String>): List<String> {
    return partTypes.map {
        try {
            val checkinPartTYpe = toCheckinInventoryPartTypes(it)
            checkinPartTYpe.toString()
        } catch (e: Exception) {
            println("$it doesn't belong to CheckinInventoryPartTypes")
            it
        }
    }
}
