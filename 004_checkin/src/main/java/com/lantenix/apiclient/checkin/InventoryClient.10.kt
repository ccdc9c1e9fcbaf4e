package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.apiclient.device.toDeviceModel
import com.lantenix.client.model.checkin.CheckinInventoryPartTypes
import com.lantenix.client.model.checkin.InventoryItemBrand
import com.lantenix.client.model.checkin.InventoryItemDeviceModel
import com.lantenix.client.model.checkin.InventoryItemDeviceType
import com.lantenix.client.model.checkin.MoveInventoryItem
import com.lantenix.client.model.checkin.toCheckinInventoryPartTypes
import com.lantenix.service.graphql.GetDeviceBrandsByNamesQuery
import com.lantenix.service.graphql.GetDeviceModelsByNamesQuery

class InventoryClient {

	/*
	 * Moves an inventory item: loads the brands and models by name, works out
	 * the part types, saves the changed item and rewrites its device type,
	 * brand and model links.
	 */
	suspend fun moveInventoryItem(moveItem: MoveInventoryItem) {

		val inventoryBrands = graphileClient.query(
			GetDeviceBrandsByNamesQuery(
				names = moveItem.brandNames
			)
		)

		val inventoryModels = graphileClient.query(
			GetDeviceModelsByNamesQuery(
				names = moveItem.modelNames
			)
		)

		//Make API call
		val inventoryBrandsData = inventoryBrands.lanteNixExecute()
		val inventoryModelsData = inventoryModels.lanteNixExecute()

		// A missing result becomes an empty list, so an item with no matches ends up with no brand
		// links. Names that match no brand are dropped without error.
		val inventoryBrandsResultList =
			inventoryBrandsData.lanteNixData().deviceBrands?.nodes?.map { it.deviceBrandFragment } ?: emptyList()

		val inventoryModelsResultList =
			inventoryModelsData.lanteNixData().deviceModels?.nodes?.map { it.deviceModelFragment } ?: emptyList()

		//PART TYPES FOR INVENTORY ITEM
		val partType: CheckinInventoryPartTypes? = if (moveItem.partType != null){
			// The name is upper-cased and spaces become underscores before matching the enum
			// names, so "screen protector" matches SCREEN_PROTECTOR. If it matches, the enum value
			// is stored; otherwise partType is null.
			if (CheckinInventoryPartTypes.entries.map { it.toString() }.contains(
					moveItem.partType!!.uppercase().replace(" ", "_"))
			){
				// With no new part type given, the item's own partType is kept and must be
				// non-null.
				moveItem.partType!!.toCheckinInventoryPartTypes()
			} else null
		} else moveItem.item.partType!!

		//UPDATE ITEM
		val partTypesOther: String? = if (moveItem.partType != null){
			// This repeats the check above so the two fields agree: a known type clears
			// otherPartType, and unknown text is kept as-is in otherPartType.
			if (CheckinInventoryPartTypes.entries.map { it.toString() }.contains(
					moveItem.partType!!.uppercase().replace(" ", "_"))
			){
				null
			} else moveItem.partType!!
		} else moveItem.item.otherPartType


		val updateInventoryItem = moveItem.item.copy(
			partType = partType,
			otherPartType = partTypesOther,
			categoryId = moveItem.category

		)
		updateInventoryItem(updateInventoryItem)

		//INVENTORY ITEM DEVICE TYPE
		deleteInventoryItemDeviceType(updateInventoryItem.id)
		// Each link set is deleted and then rebuilt, which replaces the old links instead of
		// merging with them. An empty list leaves the item with no links of that kind.
		moveItem.deviceTypes.forEach {

			createInventoryItemDeviceType(
				InventoryItemDeviceType(
					inventoryItemId = updateInventoryItem.id,
					deviceTypeId = it
				)
			)
		}

		//DELETE INVENTORY ITEM DEVICE BRANDS
		deleteInventoryItemDeviceBrands(updateInventoryItem.id)
		inventoryBrandsResultList.forEach {

			createInventoryItemBrand(
				InventoryItemBrand(
				inventoryItemId = updateInventoryItem.id,
				deviceBrandId = it.id
				)
			)
		}

		//DELETE INVENTORY ITEM DEVICE MODELS
		deleteInventoryItemDeviceModels(updateInventoryItem.id)
		inventoryModelsResultList.forEach {

			createInventoryItemDeviceModel(
				InventoryItemDeviceModel(
					updateInventoryItem.id,
					it.toDeviceModel())
			)
		}
	}

}
