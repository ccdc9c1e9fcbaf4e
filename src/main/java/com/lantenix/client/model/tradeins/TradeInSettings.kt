package com.lantenix.client.model.tradeins

import com.lantenix.client.model.tradein.TradeinModeTypes
import kotlinx.datetime.Instant

/** An organization's trade-in settings for one country, with its contract and terms templates. */
data class TradeInSettings(
    val organizationId: Int,
    val countryCode: String,
    val tradeinCost: Int,
    val contractTemplate: String?,
    val contractLastUpdate: Instant?,
    val showContractSignature: Boolean,
    val termsTemplate: String?,
    val termsTemplateLastUpdate: Instant?,
    val showTermsSignature: Boolean,
    val showCarrierOptions: Boolean,
    val showFiscalCode: Boolean,
    val showAftermarketOptions: Boolean,
    val showAndroidCarrierLockStatus: Boolean,
    val quoteMode: TradeinModeTypes,
    val useLantenixServices: Boolean,
    val showVendorAddress: Boolean,
    val showContactWithLiquid: Boolean,
    val showFrontRearCameraWorking: Boolean,
)
