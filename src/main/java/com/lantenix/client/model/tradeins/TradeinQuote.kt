package com.lantenix.client.model.tradeins

import com.lantenix.client.model.core.Customer
import com.lantenix.client.model.device.DeviceCarrierModes
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceModelCapacity
import com.lantenix.client.model.tradein.TradeinQuoteStatuses
import kotlinx.datetime.Instant

/** An offer made to a customer for a device before it is traded in. */
data class TradeinQuote(
    val id: Int,
    val storeId: Int,
    val uuid: String,
    val customerId: Int,
    val deviceModelId: Int?,
    val deviceModelCapacityId: Int?,
    val deviceCarrierMode: DeviceCarrierModes,
    val offer: Double,
    val status: TradeinQuoteStatuses,
    val tradeinId: Int?,
    val creationTime: Instant,
    val customer: Customer?,
    val deviceModel: DeviceModel?,
    val deviceModelCapacity: DeviceModelCapacity?,
)
