package com.lantenix.apiclient.tradeins

import com.lantenix.apiclient.core.toCustomer
import com.lantenix.apiclient.core.toStore
import com.lantenix.apiclient.device.toDeviceModel
import com.lantenix.apiclient.device.toDeviceModelCapacity
import com.lantenix.apiclient.device.toDeviceTest
import com.lantenix.client.model.core.Store
import com.lantenix.client.model.core.StoreHour
import com.lantenix.client.model.core.toClientSide
import com.lantenix.client.model.device.toClientSide
import com.lantenix.client.model.tradein.TradeinGradingTypes
import com.lantenix.client.model.tradein.toClientSide
import com.lantenix.client.model.tradeins.BuyBack
import com.lantenix.client.model.tradeins.Contract
import com.lantenix.client.model.tradeins.ContractFile
import com.lantenix.client.model.tradeins.PayoutMethod
import com.lantenix.client.model.tradeins.TradeInCampaign
import com.lantenix.client.model.tradeins.TradeInContractCheck
import com.lantenix.client.model.tradeins.TradeInPricing
import com.lantenix.client.model.tradeins.TradeInSettings
import com.lantenix.client.model.tradeins.TradeInSettingsContractCheck
import com.lantenix.client.model.tradeins.TradeinCampaignDeviceRelationship
import com.lantenix.client.model.tradeins.TradeinDeviceCampaign
import com.lantenix.client.model.tradeins.TradeinFiscalCode
import com.lantenix.client.model.tradeins.TradeinManagerReport
import com.lantenix.client.model.tradeins.TradeinPaymentTransaction
import com.lantenix.client.model.tradeins.TradeinQuote
import com.lantenix.client.model.tradeins.TradeinQuoteSmsData
import com.lantenix.client.model.tradeins.TradeinStoreDeviceCampaign
import com.lantenix.client.model.tradeins.TradeinStoreSettings
import com.lantenix.client.model.tradeins.TradeinTabletManualTest
import com.lantenix.service.graphql.CreateTradeinPayoutMethodStoreMutation
import com.lantenix.service.graphql.GetTradeinPayoutMethodStoresQuery
import com.lantenix.service.graphql.UpdateTradeinPayoutMethodStoreMutation
import com.lantenix.service.graphql.fragment.StoreDeviceCampaignFragment
import com.lantenix.service.graphql.fragment.TradeInFragment
import com.lantenix.service.graphql.fragment.TradeInPricingFragment
import com.lantenix.service.graphql.fragment.TradeInQuoteFragment
import com.lantenix.service.graphql.fragment.TradeInQuoteSmsFragment
import com.lantenix.service.graphql.fragment.TradeInSearchFragment
import com.lantenix.service.graphql.fragment.TradeInSettingsFragment
import com.lantenix.service.graphql.fragment.TradeinCampaignDeviceFragment
import com.lantenix.service.graphql.fragment.TradeinCampaignFragment
import com.lantenix.service.graphql.fragment.TradeinCampaignRelationshipFragment
import com.lantenix.service.graphql.fragment.TradeinContractCheckFragment
import com.lantenix.service.graphql.fragment.TradeinContractFileFragment
import com.lantenix.service.graphql.fragment.TradeinContractFragment
import com.lantenix.service.graphql.fragment.TradeinFiscalCodeFragment
import com.lantenix.service.graphql.fragment.TradeinPaymentsTransactionFragment
import com.lantenix.service.graphql.fragment.TradeinReportFragment
import com.lantenix.service.graphql.fragment.TradeinSettingsContractCheckFragment
import com.lantenix.service.graphql.fragment.TradeinStoreSettingFragment
import com.lantenix.service.graphql.fragment.TradeinTabletManualTestFragment

/**
 * Returns null when the search hit carries no trade-in. The campaign flag comes from the search
 * row's campaignStatus (null counts as false), replacing the flag derived from the trade-in
 * itself.
 */
private fun TradeInSearchFragment.toBuyBack(): BuyBack? {
    return tradein?.tradeInFragment?.toBuyBack()?.copy(hasTradeinCampaign = this.campaignStatus ?: false)
}

/**
 * Builds a BuyBack from the full trade-in fragment. Missing optional numbers and strings become
 * 0.0, false or "" so callers never see null for those fields.
 */
private fun TradeInFragment.toBuyBack(): BuyBack {
    // Only id, organizationId and name are known here. The address, city, zip, country and
    // currency fields are set to empty strings, so this Store must not be used where an address is
    // shown.
    val store = store?.let {
        Store(
            id = it.id,
            organizationId = it.organizationId,
            name = it.name,
            address = "",
            address2 = "",
            city = "",
            zipCode = "",
            countryCode = "",
            currencyPrefix = "",
        )
    }

    // Picks the first contract whose tradeinId equals this trade-in's id. If none matches,
    // contract is null.
    val contract = tradeinContractsByTradeinId.nodes.find { it.tradeinContractFragment.tradeinId == id }?.run {
        tradeinContractFragment.toContract()
    }

    // Produces one manual-test entry per node, in node order. No nodes gives an empty list.
    val checkbox = tradeinTabletManualTestsByTradeinId.nodes.map {
        it.tradeinTabletManualTestFragment.toTradeinTabletManualTest()
    }

    // The grade is matched by exact enum constant name. An unknown or null grade string maps to
    // null rather than throwing. The campaign flag is true only when a campaign row with a
    // non-null tradeinId is attached.
    return BuyBack(
        id = id,
        uuid = uuid,
        color = color,
        cost = cost,
        createdAt = createdAt,
        customerId = customerId,
        deviceId = deviceId,
        deviceManufacturer = deviceManufacturer,
        deviceModel = deviceModel,
        deviceType = deviceType,
        grade = TradeinGradingTypes.entries.firstOrNull { it.name == grade },
        imei = imei,
        status = status.toClientSide(),
        storeId = storeId,
        testId = testId,
        testAt = testAt,
        testManual = testManual,
        testExternal = testExternal,
        testCosmetics = testCosmetics,
        paymentMethod = paymentMethod,
        paymentDetails = paymentDetails,
        contractNotifiedAt = contractNotifiedAt,
        isComplete = isComplete,
        offerAccepted = offerAccepted,
        imeiHistory = imeiHistory,
        imeiStatus = imeiStatus,
        guaranteedPrice = guaranteedPrice ?: 0.0,
        prolog = prolog,
        testCheckedAt = testCheckedAt,
        tested = tested,
        guaranteedPriceUntil = guaranteedPriceUntil,
        phoneNotified = phoneNotified,
        countryPhoneNotified = countryPhoneNotified,
        store = store,
        contractSeen = contractSeen ?: false,
        paymentStatus = paymentStatus.toClientSide(),
        carrierStatus = carrierStatus ?: "",
        cancellationDetails = cancellationDetails ?: "",
        deviceStatus = deviceStatus.toClientSide(),
        contract = contract,
        mode = tradeinMode.toClientSide(),
        canDeviceTurnOn = canDeviceTurnOn,
        isDeviceBroken = isDeviceBroken,
        haveAnAfterMarketReplacement = haveAnAfterMarketReplacement,
        originalOemSPencilIncluded = isOriginalOemSPencilIncluded,
        isFinanced = isFinanced,
        isCarrierLocked = isCarrierLocked,
        isCarrierLockStatusDefinedByUser = isCarrierLockStatusDefinedByUser,
        hasTradeinCampaign = tradeinCampaignByTradeinId?.tradeinId != null,
        tradeinChecks = checkbox,
        vendorAddress = vendorAddress,
        contactWithLiquids = contactWithLiquids,
        isFrontRearCameraWorking = isFrontRearCameraWorking
    )
}

/**
 * The three payout mappers below are field-for-field identical. Each accepts a different generated
 * type, because every operation gets its own class.
 */
private fun CreateTradeinPayoutMethodStoreMutation.TradeinPayoutMethodStore.toPayoutMethod(): PayoutMethod {
    return PayoutMethod(
        id = id,
        storeId = storeId,
        type = type.toClientSide(),
        accountNumber = accountNumber,
        accountUser = accountUser,
        isDefault = isDefault
    )
}

private fun UpdateTradeinPayoutMethodStoreMutation.TradeinPayoutMethodStore.toPayoutMethod(): PayoutMethod {
    return PayoutMethod(
        id = id,
        storeId = storeId,
        type = type.toClientSide(),
        accountNumber = accountNumber,
        accountUser = accountUser,
        isDefault = isDefault
    )
}

private fun GetTradeinPayoutMethodStoresQuery.Node.toPayoutMethod(): PayoutMethod {
    return PayoutMethod(
        id = id,
        storeId = storeId,
        type = type.toClientSide(),
        accountNumber = accountNumber,
        accountUser = accountUser,
        isDefault = isDefault
    )
}

/**
 * A missing model capacity yields capacity 0, name "" and ids 0. A null price becomes 0.0, so a
 * zero price can mean "no price" as well as a real zero.
 */
internal fun TradeInPricingFragment.toTradeInPricing(): TradeInPricing {
    return TradeInPricing(
        id = id,
        grade = grade.toClientSide(),
        price = price ?: 0.0,
        backDamageDeduction = backDamageDeduction,
        financeSmallCarrierDeduction = financeSmallCarrierDeduction,
        organizationId = organizationId,
        country = country,
        modelCapacity = deviceModelCapacity?.capacity ?: 0,
        modelCapacityName = deviceModelCapacity?.model?.name ?: "",
        deviceModelId = deviceModelCapacity?.model?.id ?: 0,
        carrierMode = carrierMode.toClientSide(),
        notWorking = notWorking,
        publicPrice = publicPrice,
        deviceModelCapacityId = deviceModelCapacity?.id ?: 0,
        oemSPenDeduction = oemSPenDeduction
    )
}

/**
 * Null SMS texts, payment info and notes become "", so callers test for emptiness rather than
 * null.
 */
fun TradeinStoreSettingFragment.toTradeinStoreSettings(): TradeinStoreSettings {
    return TradeinStoreSettings(
        id = id,
        storeId = storeId,
        quotesInitialSms = quotesInitialSms ?: "",
        quotesRetargetSms = quotesRetargetSms ?: "",
        paymentInfo = paymentInfo ?: "",
        notes = notes ?: "",
        allowVouchers = allowVouchers,
        allowCash = allowCash
    )
}

/**
 * Nested customer, model and capacity are converted only when present. Otherwise each stays null.
 */
internal fun TradeInQuoteFragment.toTradeinQuote(): TradeinQuote {
    return TradeinQuote(
        id = id,
        storeId = storeId,
        uuid = uuid,
        customerId = customerId,
        deviceModelId = deviceModelId,
        deviceModelCapacityId = deviceModelCapacityId,
        deviceCarrierMode = deviceCarrierMode.toClientSide(),
        offer = offer,
        status = status.toClientSide(),
        tradeinId = tradeinId,
        creationTime = creationTime,
        customer = customer?.customerFragment?.toCustomer(),
        deviceModel = deviceModel?.deviceModelFragment?.toDeviceModel(),
        deviceModelCapacity = deviceModelCapacity?.deviceModelCapacityFragment?.toDeviceModelCapacity()
    )
}

/**
 * Every store, deviceModel and customer access uses !!, so a fragment lacking any of them throws
 * NullPointerException instead of returning partial data. Optional settings such as the SMS
 * templates and currency prefix remain nullable.
 */
internal fun TradeInQuoteSmsFragment.toTradeinQuoteSmsData(): TradeinQuoteSmsData {
    return TradeinQuoteSmsData(
        id = id,
        offer = offer,
        storeName = store!!.name,
        storePhoneNumber = store!!.phoneNumber,
        storeAddress1 = store!!.address,
        storeAddress2 = store!!.address2,
        storeZipCode = store!!.zipCode,
        storeStateCode = store!!.state?.code ?: "",
        storeQuotesInitialSms = store!!.tradeinStoreSetting?.quotesInitialSms,
        storeQuotesRetargetSms = store!!.tradeinStoreSetting?.quotesRetargetSms,
        storeCurrencyPrefix = store!!.countryByCountry?.currencyPrefix,
        deviceModelName = deviceModel!!.name,
        customerName = customer!!.name,
        customerPhoneCode = customer!!.phoneCode,
        customerPhoneNumber = customer!!.phoneNumber,
        zoneId = store!!.zoneId ?: store!!.countryByCountry?.zoneId,
        storeHours = store!!.storeHours.nodes.map { storeHour ->
            StoreHour(
                id = -1,
                day = storeHour.day,
                isOpen = true,
                opensAtHour = storeHour.opensAtHour,
                opensAtMinute = storeHour.opensAtMinute,
                opensAtMeridian = storeHour.opensAtMeridian.toClientSide(),
                closesAtHour = storeHour.closesAtHour,
                closesAtMinute = storeHour.closesAtMinute,
                closesAtMeridian = storeHour.closesAtMeridian.toClientSide()
            )
        },
        storeId = store!!.id
    )

}

/**
 * Contract files keep the node order. No files gives an empty list.
 */
fun TradeinContractFragment.toContract(): Contract {
    return Contract(
        id = id,
        tradeinId = tradeinId,
        signature = signature,
        signed = signed,
        createdAt = createdAt,
        storeId = storeId,
        files = tradeinContractFilesByContractId.nodes.map { it.tradeinContractFileFragment.toContractFile() }
    )
}


private fun TradeinContractFileFragment.toContractFile(): ContractFile {
    return ContractFile(
        id = id,
        contractId = contractId,
        fileName = fileName,
        uploaded = uploaded,
        uploadedAt = uploadedAt,
        createdAt = createdAt,
        storeId = storeId
    )
}

/**
 * A null tradeinCost defaults to 2. A null useLantenixServices defaults to false.
 */
fun TradeInSettingsFragment.toTradeInSettings(): TradeInSettings {
    return TradeInSettings(
        organizationId = organizationId,
        countryCode = countryCode,
        tradeinCost = tradeinCost ?: 2,
        contractTemplate = contract,
        contractLastUpdate = contractLastUpdate,
        showContractSignature = showContractSignature,
        termsTemplate = termsTemplate,
        termsTemplateLastUpdate = termsTemplateLastUpdate,
        showTermsSignature = showTermsSignature,
        showCarrierOptions = showCarrierOptions,
        showFiscalCode = showFiscalCode,
        showAftermarketOptions = showCarrierLockStatusAndroid,
        showAndroidCarrierLockStatus = showAftermarketOptions,
        quoteMode = tradeinMode.toClientSide(),
        useLantenixServices = useLantenixServices ?: false,
        showVendorAddress = showVendorAddress,
        showContactWithLiquid = showContactWithLiquid,
        showFrontRearCameraWorking = showFrontRearCameraWorking
    )
}

fun TradeinSettingsContractCheckFragment.toTradeInSettingsContractCheck(): TradeInSettingsContractCheck {
    return TradeInSettingsContractCheck(
        id = id,
        organizationId = organizationId,
        countryCode = countryCode,
        description = description,
        required = isRequired
    )
}


fun TradeinContractCheckFragment.toTradeInContractCheck(): TradeInContractCheck {
    return TradeInContractCheck(
        id = id,
        tradeinId = tradeinId,
        description = description,
        checked = checked
    )
}

fun TradeinPaymentsTransactionFragment.toTradeinPaymentsTransaction(): TradeinPaymentTransaction {
    return TradeinPaymentTransaction(
        id = id,
        storeId = storeId,
        tradeinId = tradeinId,
        type = type.toClientSide(),
        amount = amount,
        uuid = uuid,
        voucherEmailRecipient = voucherEmailRecipient,
        additionalDetails = additionalDetails,
        createdOn = createdOn
    )
}

fun TradeinFiscalCodeFragment.toTradeinFiscalCode(): TradeinFiscalCode {
    return TradeinFiscalCode(
        tradeinId = tradeinId,
        country = country,
        fiscalCode = fiscalCode
    )
}

// TradeinCampaigns

fun TradeinCampaignDeviceFragment.toTradeinCampaignDevice(): TradeinDeviceCampaign {
    // deviceType uses !!, so a campaign device without a type throws NullPointerException.
    return TradeinDeviceCampaign(
        id = id,
        organizationId = organizationId,
        countryCode = countryCode,
        deviceBrand = deviceBrand,
        deviceModel = deviceModel,
        deviceCapacity = deviceCapacity,
        applyToCapacity = applyToCapacity,
        applyToBrand = applyToBrand,
        applyToModel = applyToModel,
        superValue = superValue,
        imeiCollection = imeiCollection,
        imeiValidation = imeiValidation,
        serialNumberCollection = serialNumberCollection,
        serialNumberValidation = serialNumberValidation,
        eanCollection = eanCollection,
        eanValidation = eanValidation,
        marketingName = marketingName,
        active = active,
        deviceType = deviceType!!.toClientSide()
    )
}



fun TradeinCampaignRelationshipFragment.toTradeinCampaignDeviceRelationship(): TradeinCampaignDeviceRelationship {
    return TradeinCampaignDeviceRelationship(
        campaignId = campaignId,
        storeId = storeId
    )
}



/**
 * Copies the campaign row as-is, with serialNumber mapped to sn. A null imeiSnValidated counts as
 * false.
 */
fun TradeinCampaignFragment.toTradeinCampaign(): TradeInCampaign {
    return TradeInCampaign(
        tradeinId = tradeinId,
        brand = brand,
        deviceModel = deviceModel,
        capacity = capacity,
        imei = imei,
        sn = serialNumber,
        ean = ean,
        initialOffer = initialOffer,
        superValue = superValue,
        storeId = storeId,
        marketingName = marketingName,
        sku = sku,
        imeiSnValidated = imeiSnValidated ?: false
    )
}

/**
 * The elvis return on id exits the whole function, so a row without an id yields null and no
 * object is built. The other missing fields fall back to "" or false.
 */
fun StoreDeviceCampaignFragment.toTradeinStoreDeviceCampaign(): TradeinStoreDeviceCampaign? {
    return TradeinStoreDeviceCampaign(
        modelId = id ?: return null,
        modelName = marketingName ?: "",
        capacity = capacity ?: "",
        isEnabled = active ?: false,
    )
}

/**
 * Converts every nested part first, then decides. The report is null unless the trade-in, store
 * and customer convert and the raw test field is present. deviceTest, fiscalCode and campaign may
 * stay null in the result.
 */
fun TradeinReportFragment.toTradeinReport(): TradeinManagerReport? {
    val buyBack = tradein?.tradeInFragment?.toBuyBack()
    val store = store?.storeFragment?.toStore()
    val customer = customer?.customerFragment?.toCustomer()
    val deviceTest = test?.deviceTestFragment?.toDeviceTest()
    val fiscalCode = fiscalCode?.tradeinFiscalCodeFragment?.toTradeinFiscalCode()
    val campaign = campaign?.tradeinCampaignFragment?.toTradeinCampaign()

    // The check uses the raw test field, not the converted deviceTest. So the report can carry a
    // null deviceTest when test exists but has no deviceTestFragment.
    if (buyBack == null || store == null || customer == null || test == null) return null
    return TradeinManagerReport(
        buyBack = buyBack,
        store = store,
        customer = customer,
        deviceTest = deviceTest,
        fiscalCode = fiscalCode,
        tradeInCampaign = campaign
    )

}

/**
 * The fragment's type field becomes tradeinManualTestType. The reduction is copied without change.
 */
fun TradeinTabletManualTestFragment.toTradeinTabletManualTest(): TradeinTabletManualTest {
    return TradeinTabletManualTest(
        id = id,
        description = description,
        reduction = reduction,
        storeId = storeId,
        tradeinId = tradeinId,
        tradeinManualTestType = type.toClientSide()
    )
}
