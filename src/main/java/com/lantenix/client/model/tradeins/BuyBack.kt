package com.lantenix.client.model.tradeins

import com.lantenix.client.model.core.Store
import com.lantenix.client.model.tradein.TradeinDeviceStatuses
import com.lantenix.client.model.tradein.TradeinGradingTypes
import com.lantenix.client.model.tradein.TradeinModeTypes
import com.lantenix.client.model.tradein.TradeinPaymentStatus
import com.lantenix.client.model.tradein.TradeinStatusModes
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonElement

/** A trade-in ("buyback") of a device at a store, with its test results, price and contract. */
data class BuyBack(
    val id: Int,
    val uuid: String,
    val color: String?,
    val cost: Double?,
    val createdAt: Instant,
    val customerId: Int?,
    val deviceId: String?,
    val deviceManufacturer: String?,
    val deviceModel: String?,
    val deviceType: String?,
    val grade: TradeinGradingTypes?,
    val imei: String?,
    val status: TradeinStatusModes,
    val storeId: Int,
    val testId: Int?,
    val testAt: Instant?,
    val testManual: JsonElement?,
    val testExternal: JsonElement?,
    val testCosmetics: JsonElement?,
    val paymentMethod: String?,
    val paymentDetails: String?,
    val contractNotifiedAt: Instant?,
    val isComplete: Boolean,
    val offerAccepted: Boolean,
    val imeiHistory: JsonElement?,
    val imeiStatus: String?,
    val guaranteedPrice: Double,
    val prolog: JsonElement?,
    val testCheckedAt: Instant?,
    val tested: Boolean,
    val guaranteedPriceUntil: Instant?,
    val phoneNotified: String?,
    val countryPhoneNotified: String?,
    val store: Store?,
    val contractSeen: Boolean,
    val paymentStatus: TradeinPaymentStatus,
    val carrierStatus: String,
    val cancellationDetails: String,
    val deviceStatus: TradeinDeviceStatuses,
    val contract: Contract?,
    val mode: TradeinModeTypes,
    val canDeviceTurnOn: Boolean?,
    val isDeviceBroken: Boolean?,
    val haveAnAfterMarketReplacement: Boolean?,
    val originalOemSPencilIncluded: Boolean?,
    val isFinanced: Boolean?,
    val isCarrierLocked: Boolean?,
    val isCarrierLockStatusDefinedByUser: Boolean?,
    val hasTradeinCampaign: Boolean,
    val tradeinChecks: List<TradeinTabletManualTest>,
    val vendorAddress: String?,
    val contactWithLiquids: Boolean?,
    val isFrontRearCameraWorking: Boolean?,
)
