package com.lantenix.apiclient.device

import com.lantenix.client.model.checkin.CheckinFeatureTypes
import com.lantenix.client.model.checkin.DeviceBrandConfiguration
import com.lantenix.client.model.device.BookingDbDeviceBrand
import com.lantenix.client.model.device.DeviceAccountLocksInfo
import com.lantenix.client.model.device.DeviceBasicInfo
import com.lantenix.client.model.device.DeviceBatteryStatusInfo
import com.lantenix.client.model.device.DeviceBrand
import com.lantenix.client.model.device.DeviceCapabilitiesInfo
import com.lantenix.client.model.device.DeviceDataBookingManager
import com.lantenix.client.model.device.DeviceExternalDiagnosticsInfo
import com.lantenix.client.model.device.DeviceInfo
import com.lantenix.client.model.device.DeviceInternalDiagnosticsInfo
import com.lantenix.client.model.device.DeviceIssue
import com.lantenix.client.model.device.DeviceIssuePricing
import com.lantenix.client.model.device.DeviceManualDiagnosticsInfo
import com.lantenix.client.model.device.DeviceModel
import com.lantenix.client.model.device.DeviceModelCapacity
import com.lantenix.client.model.device.DeviceModelColor
import com.lantenix.client.model.device.DeviceOptionsInfo
import com.lantenix.client.model.device.DevicePartsVerificationInfo
import com.lantenix.client.model.device.DeviceReviewAdvertising
import com.lantenix.client.model.device.DeviceReviewAdvertisingAdmin
import com.lantenix.client.model.device.DeviceReviewAdvertisingInsight
import com.lantenix.client.model.device.DeviceStatusInfo
import com.lantenix.client.model.device.DeviceTest
import com.lantenix.client.model.device.DeviceTestRating
import com.lantenix.client.model.device.DeviceTestTypes
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.client.model.device.OrganizationDeviceIssuePriceModel
import com.lantenix.client.model.device.OrganizationDeviceModel
import com.lantenix.client.model.device.toClientSide
import com.lantenix.client.model.device.toDeviceTypes
import com.lantenix.service.graphql.GetDeviceInfoByCapacityIdMutation
import com.lantenix.service.graphql.fragment.BookingDeviceBrand
import com.lantenix.service.graphql.fragment.CheckinDeviceConfigurationsFragment
import com.lantenix.service.graphql.fragment.DeviceBrandFragment
import com.lantenix.service.graphql.fragment.DeviceIssueFragment
import com.lantenix.service.graphql.fragment.DeviceModelCapacityFragment
import com.lantenix.service.graphql.fragment.DeviceModelColorFragment
import com.lantenix.service.graphql.fragment.DeviceModelFragment
import com.lantenix.service.graphql.fragment.DeviceModelSearchFragment
import com.lantenix.service.graphql.fragment.DeviceReviewAdvertisingFragment
import com.lantenix.service.graphql.fragment.DeviceReviewAdvertisingInsightFragment
import com.lantenix.service.graphql.fragment.DeviceTestAccountLocksInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestBasicInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestBatteryInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestCapabilitiesInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestExternalDiagnosticInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestFragment
import com.lantenix.service.graphql.fragment.DeviceTestInternalDiagnosticInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestManualInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestOptionsInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestPartsVerificationInfoFragment
import com.lantenix.service.graphql.fragment.DeviceTestRatingFragment
import com.lantenix.service.graphql.fragment.DeviceTestStatusInfoFragment
import com.lantenix.service.graphql.fragment.OrganizationDeviceBrandByIssuePrice
import com.lantenix.service.graphql.fragment.OrganizationDeviceModelByIssuePrice
import com.lantenix.service.graphql.fragment.OrganizationRelationShipDeviceBrandModelIssuePrice
import com.lantenix.service.graphql.fragment.OrganizationRelationshipDeviceModelFragment
import com.lantenix.service.graphql.fragment.OrganizationStoreDeviceIssuePriceByModelFragment
import com.lantenix.service.graphql.fragment.OrganizationStoreDeviceModelsFragment
import com.lantenix.service.graphql.fragment.OrganizationStoreDevicesDataFragment

fun DeviceBrandFragment.toDeviceBrand() = DeviceBrand(id , name)

fun DeviceModelFragment.toDeviceModel() : DeviceModel {
    val colorName: List<String> = deviceModelColorsByModelId.nodes.map {
        it.name
    }
    // modelNumbers is one comma-separated string, e.g. "A1,A2" becomes ["A1", "A2"]. An empty
    // string yields [""], not an empty list, and spaces around commas are kept.
    val modelsModel = modelNumbers.split(",")
    return DeviceModel(id = id, brandId = brandId, name = name, type = type.toClientSide(), sortOrder= sortOrder, modelNumbers = modelsModel, brandName = brand?.name, colors = colorName)
}

fun DeviceModelSearchFragment.toSearchDeviceModel() = DeviceModel(
    id = id,
    brandId = brandId,
    name = name,
    type = type.toClientSide(),
    sortOrder = sortOrder,
    modelNumbers = modelNumbers.split(","),
    brandName = brand?.name,
    listOf()
)

fun DeviceModelCapacityFragment.toDeviceModelCapacity() = DeviceModelCapacity(
    id,
    modelId,
    model?.name ?: "",
    capacity
)

fun DeviceModelColorFragment.toDeviceModelColor() = DeviceModelColor(
    id,
    modelId,
    name,
    sortOrder
)

fun DeviceReviewAdvertisingFragment.toDeviceReviewAdvertising() = DeviceReviewAdvertising(
        this.id,
        this.type.toClientSide(),
        this.name,
        this.transitionTime,
        this.backgroundPath,
        this.assetPath,
        this.assetHoverPath,
        this.url,
        this.active
        )

fun DeviceReviewAdvertisingFragment.toDeviceReviewAdvertisingAdmin(): DeviceReviewAdvertisingAdmin {
    // Keeps insights for every store, unlike toDeviceReviewAdvertisingWithInsights, which keeps
    // one.
    val insights = this.deviceReviewAdvertisingInsightsByAdvertisingId.nodes.map {
        it.deviceReviewAdvertisingInsightFragment.toDeviceReviewAdvertisingInsight()
    }
    return DeviceReviewAdvertisingAdmin(
        this.id,
        this.type.toClientSide(),
        this.name,
        this.transitionTime,
        this.backgroundPath,
        this.assetPath,
        this.assetHoverPath,
        this.url,
        this.active,
        insights
    )
}

fun DeviceReviewAdvertisingFragment.toDeviceReviewAdvertisingWithInsights(storeId: Int): DeviceReviewAdvertising {
    val insights = this.deviceReviewAdvertisingInsightsByAdvertisingId.nodes.map {
        // Keeps only the first insight whose storeId matches, or null when that store has none;
        // insights of other stores are dropped.
        it.deviceReviewAdvertisingInsightFragment.toDeviceReviewAdvertisingInsight()
    }.filter { it.storeId == storeId }.firstOrNull()
    return DeviceReviewAdvertising(
        this.id,
        this.type.toClientSide(),
        this.name,
        this.transitionTime,
        this.backgroundPath,
        this.assetPath,
        this.assetHoverPath,
        this.url,
        this.active,
        insights
    )
}

fun DeviceReviewAdvertisingInsightFragment.toDeviceReviewAdvertisingInsight() = DeviceReviewAdvertisingInsight(
    this.id,
    this.storeId,
    this.advertisingId,
    this.views,
    this.clicks)

fun DeviceTestBasicInfoFragment.toDeviceBasicInfo() = DeviceBasicInfo(
    udid,
    brand,
    deviceName,
    modelName,
    memory,
    carrier,
    carrierLockStatus,
    carrierLockStatus2,
    carrier2,
    modelNumber,
    variant,
    mpn,
    buildVersion,
    totalMemory,
    availableMemory,
    productionDate,
    imei,
    imei2,
    serialNumber,
    color,
    enclosureColor,
    bands,
    salesRegion = salesRegion,
    osVersion = osVersion,
    carrierLockStatusFromApi = carrierLockStatusFromApi,
)

fun DeviceTestStatusInfoFragment.toDeviceTestStatusInfo() = DeviceStatusInfo(
    activationState,
    simTray,
    simCard,
    simTray2,
    simCard2,
    dataWipe?.lowercase() == "true",
    rooted?.lowercase() == "true",
    deviceMode
)

fun DeviceTestBatteryInfoFragment.toDeviceTestBatteryInfo() = DeviceBatteryStatusInfo(
    temperature,
    batteryLevel,
    chargedTimes,
    lastUpdated,
    chargeMode,
    status,
    batteryHealth
)

fun DeviceTestAccountLocksInfoFragment.toDeviceTestAccountLocksInfo() = DeviceAccountLocksInfo(
    MDM,
    profileInstalled,
    passcode,
    activationLock,
    iCloud,
    FMIP,
    google
)

fun DeviceTestInternalDiagnosticInfoFragment.toDeviceTestInternalDiagnosticInfo() =
    DeviceInternalDiagnosticsInfo(
        totalTests,
        totalSucceededTest,
        bluetoothIC,
        wifiIC,
        frontCameraIC,
        backCameraIC,
        accelGyroIC,
        ambientLightIC,
        multiTouchIC,
        nfcIC,
        biometricsIC,
        tristarIC,
        frontIRCameraIC,
        frontIRProjectorIC,
        telephotoCameraIC,
        ultraWideCameraIC,
        gps
    )

fun DeviceTestExternalDiagnosticInfoFragment.toDeviceTestExternalDiagnosticInfo() =
    DeviceExternalDiagnosticsInfo(
        totalTests,
        totalSucceededTest,
        volumeUp,
        volumeDown,
        powerButton,
        touchscreen,
        proximity,
        audioJack,
        homeButton,
        ringerOn,
        ringerOff,
        actionButton,
        captureButton,
        faceId,
        faceIdDescription,
        touchId,
        mic,
        accelGyro,
        hallEffect,
        buttonEvent,
        buttonValue,
        wirelessCharge,
        other,
        otherDescription,
        faceUnlock,
        fingerprint,
        lateralButton,
        gps
    )

fun DeviceTestManualInfoFragment.toDeviceTestManualInfo() = DeviceManualDiagnosticsInfo(
    totalTests,
    totalSucceededTest,
    vibrator,
    speaker,
    lcd,
    wirelessCharging,
    touchscreen,
    ledFlash,
    mic,
    frontCamera ?: "TESTING",
    backCamera ?: "TESTING"
)

fun DeviceTestPartsVerificationInfoFragment.toDeviceTestPartsVerificationInfo() =
    DevicePartsVerificationInfo(
        fingerPrint,
        fingerPrintFactorySerialNumber,
        fingerPrintSerialNumber,
        frontCamera,
        frontCameraFactorySerialNumber,
        frontCameraSerialNumber,
        backCamera,
        backCameraFactorySerialNumber,
        backCameraSerialNumber,
        battery,
        batteryFactorySerialNumber,
        batterySerialNumber,
        screen,
        screenFactorySerialNumber,
        screenSerialNumber
    )

fun DeviceTestOptionsInfoFragment.toDeviceTestOptionsInfo() = DeviceOptionsInfo(
    isActivated,
    isAssistiveTouchEnabled,
    isLanguageSpanish,
    isLanguageEnglish
)

fun DeviceTestCapabilitiesInfoFragment.toDeviceTestCapabilitiesInfo() = DeviceCapabilitiesInfo(
    hasTelephony,
    hasVolumeButtons,
    hasAmbientLightSensor,
    hasVibrator,
    hasMic,
    hasWirelessCharge,
    hasLedFlash,
    hasBattery,
    hasAccelGyro,
    hasProximitySensor,
    hasNfc,
    has3DTouch,
    hasFrontCamera,
    hasBackCamera,
    hasScreen,
    hasSpeaker,
    hasAudioJack,
    isDualSim,
    deviceType,
    hasTouchId,
    hasFaceId,
    hasRingerSwitch,
    hasActionButton,
    hasCaptureButton,
    hasMagneticSensor,
    hasTristar,
    hasFrontIRCamera,
    hasFrontIRProjector,
    hasHomeButton,
    hasTelephotoCamera,
    hasUltraWideCamera,
    buttons?.split(",") ?: listOf(),
    osNotSupported,
    sim1IsEmbedded,
    sim2IsEmbedded,
    hasFingerprint,
    hasFaceUnlock,
    hasLateralButton,
    hasPermissionMonitoring,
    hasUsbDebugSecurity
)

fun DeviceTestRatingFragment.toDeviceTestRating() = DeviceTestRating(
    testId,
    storeId,
    isGood,
    comments,
    true
)
fun DeviceTestFragment.toDeviceTest() : DeviceTest {
    val checkinTests = checkinTestRelationshipsByTestId.nodes.firstOrNull()
    val tradeInTests = tradeinTestRelationshipsByTestId.nodes.firstOrNull()
    // The first match wins, so a test linked to both trade-in and check-in rows is classified as
    // BUYBACK; a test with neither falls back to DIAGNOSTICS. Only the first node of each
    // relationship is checked, so extra rows do not change the result.
    val test: CheckinFeatureTypes = when {
        tradeInTests != null -> CheckinFeatureTypes.BUYBACK
        checkinTests != null -> CheckinFeatureTypes.CHECK_INS
        else -> CheckinFeatureTypes.DIAGNOSTICS
    }

    // The when is exhaustive over DeviceTestTypes, so adding a new test type stops this from
    // compiling until a branch is added here.
    return when (type.toClientSide()) {
        DeviceTestTypes.ANDROID -> {
            // Each missing section falls back to its model's no-argument default instead of null,
            // so callers of Android and IOS tests always get a non-null info object. Rating is the
            // exception and stays null when absent.
            val basicInfo = deviceTestBasicInfoByTestId?.deviceTestBasicInfoFragment?.toDeviceBasicInfo() ?: DeviceBasicInfo()

            val deviceStatus = deviceTestStatusInfoByTestId?.deviceTestStatusInfoFragment?.toDeviceTestStatusInfo() ?: DeviceStatusInfo()

            val batteryInfo = deviceTestBatteryInfoByTestId?.deviceTestBatteryInfoFragment?.toDeviceTestBatteryInfo() ?: DeviceBatteryStatusInfo()

            val accountLocks = deviceTestAccountLocksInfoByTestId?.deviceTestAccountLocksInfoFragment?.toDeviceTestAccountLocksInfo() ?: DeviceAccountLocksInfo()

            val internalDiagnostics = deviceTestInternalDiagnosticInfoByTestId?.deviceTestInternalDiagnosticInfoFragment?.toDeviceTestInternalDiagnosticInfo() ?: DeviceInternalDiagnosticsInfo()

            val externalDiagnostics = deviceTestExternalDiagnosticInfoByTestId?.deviceTestExternalDiagnosticInfoFragment?.toDeviceTestExternalDiagnosticInfo() ?: DeviceExternalDiagnosticsInfo()

            val manualDiagnostics = deviceTestManualInfoByTestId?.deviceTestManualInfoFragment?.toDeviceTestManualInfo() ?: DeviceManualDiagnosticsInfo()

            val capabilities = deviceTestCapabilitiesInfoByTestId?.deviceTestCapabilitiesInfoFragment?.toDeviceTestCapabilitiesInfo() ?: DeviceCapabilitiesInfo()

            val rating = deviceTestRatingByTestId?.deviceTestRatingFragment?.toDeviceTestRating()

            DeviceTest.Android(
                id = id,
                storeId = storeId,
                uuid = uuid,
                date = createdOn,
                deviceType = deviceType.toClientSide(),
                type = type.toClientSide(),
                status = status.toClientSide(),
                totalIssuesFound = totalIssuesFound,
                totalEmptyKeys = totalEmptyKeys,
                test = test,
                rating = rating,
                basicInfo = basicInfo,
                deviceStatus = deviceStatus,
                batteryInfo = batteryInfo,
                accountLocksInfo = accountLocks,
                internalDiagnostics = internalDiagnostics,
                externalDiagnostics = externalDiagnostics,
                manualDiagnostics = manualDiagnostics,
                capabilities = capabilities,
            )
        }
        // Same as the Android branch, plus parts verification and options, which only the IOS
        // model carries.
        DeviceTestTypes.IOS -> {
            val basicInfo = deviceTestBasicInfoByTestId?.deviceTestBasicInfoFragment?.toDeviceBasicInfo() ?: DeviceBasicInfo()

            val deviceStatus = deviceTestStatusInfoByTestId?.deviceTestStatusInfoFragment?.toDeviceTestStatusInfo() ?: DeviceStatusInfo()

            val batteryInfo = deviceTestBatteryInfoByTestId?.deviceTestBatteryInfoFragment?.toDeviceTestBatteryInfo() ?: DeviceBatteryStatusInfo()

            val accountLocks = deviceTestAccountLocksInfoByTestId?.deviceTestAccountLocksInfoFragment?.toDeviceTestAccountLocksInfo() ?: DeviceAccountLocksInfo()

            val internalDiagnostics = deviceTestInternalDiagnosticInfoByTestId?.deviceTestInternalDiagnosticInfoFragment?.toDeviceTestInternalDiagnosticInfo() ?: DeviceInternalDiagnosticsInfo()

            val externalDiagnostics = deviceTestExternalDiagnosticInfoByTestId?.deviceTestExternalDiagnosticInfoFragment?.toDeviceTestExternalDiagnosticInfo() ?: DeviceExternalDiagnosticsInfo()

            val manualDiagnostics = deviceTestManualInfoByTestId?.deviceTestManualInfoFragment?.toDeviceTestManualInfo() ?: DeviceManualDiagnosticsInfo()

            val capabilities = deviceTestCapabilitiesInfoByTestId?.deviceTestCapabilitiesInfoFragment?.toDeviceTestCapabilitiesInfo() ?: DeviceCapabilitiesInfo()

            // Parts verification and options are read only for IOS tests; Android and Manual tests
            // ignore them even if the server returns them.
            val partsVerification = deviceTestPartsVerificationInfoByTestId?.deviceTestPartsVerificationInfoFragment?.toDeviceTestPartsVerificationInfo() ?: DevicePartsVerificationInfo()

            val options = deviceTestOptionsInfoByTestId?.deviceTestOptionsInfoFragment?.toDeviceTestOptionsInfo() ?: DeviceOptionsInfo()

            val rating = deviceTestRatingByTestId?.deviceTestRatingFragment?.toDeviceTestRating()
            DeviceTest.IOS(
                id = id,
                storeId = storeId,
                uuid = uuid,
                date = createdOn,
                deviceType = deviceType.toClientSide(),
                type = type.toClientSide(),
                status = status.toClientSide(),
                totalIssuesFound = totalIssuesFound,
                totalEmptyKeys = totalEmptyKeys,
                test = test,
                rating = rating,
                basicInfo = basicInfo,
                statusInfo = deviceStatus,
                batteryInfo = batteryInfo,
                accountLocksInfo = accountLocks,
                internalDiagnostics = internalDiagnostics,
                externalDiagnostics = externalDiagnostics,
                manualDiagnostics = manualDiagnostics,
                capabilities = capabilities,
                partsVerification = partsVerification,
                options = options
            )
        }
        // Manual tests carry no diagnostic sections; every extra field comes from the manual form
        // and is null when the form row is missing.
        DeviceTestTypes.MANUAL -> {
            DeviceTest.Manual(
                id = id,
                storeId = storeId,
                uuid = uuid,
                date = createdOn,
                deviceType = deviceType.toClientSide(),
                type = type.toClientSide(),
                status = status.toClientSide(),
                test = test,
                extraDeviceId = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceId,
                extraDeviceBrand = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceBrand,
                extraDeviceModel = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceModel,
                extraDeviceDescription = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceDescription,
                extraDeviceColor = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceColor,
                deviceIssues = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceIssues,
                batteryRange = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.deviceBatteryRange,
                comments = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.comments,
                phoneCarrier = deviceTestManualFormByTestId?.deviceTestManualFormFragment?.devicePhoneCarrier
            )
        }
    }
}


fun CheckinDeviceConfigurationsFragment.toDeviceBrandConfiguration() = DeviceBrandConfiguration(
    brandId = this.brandId,
    type = this.type.toClientSide(),
    value = this.openField
)

fun OrganizationRelationshipDeviceModelFragment.toOrganizationDeviceModel() = OrganizationDeviceModel(
    orgId = organizationId,
    modelId = modelId
)

fun OrganizationStoreDeviceIssuePriceByModelFragment.toUsableModel() = DeviceIssuePricing(
    storeId = this.storeId,
    modelId = this.modelId,
    modelName = this.issue?.name,
    issueId = this.issueId,
    issueName = this.issue?.name,
    price = this.price,
    ignorePrice = if (this.price == null) true else this.ignorePrice
)


/**
 * Every field forced with !! throws NullPointerException if the server leaves it null, so this
 * fragment must only be mapped from rows known to be complete.
 */
fun OrganizationStoreDevicesDataFragment.toUsableModel() = DeviceDataBookingManager(
    deviceTypeName = this.deviceTypeName!!,
    brandId = this.brandId!!,
    brandName = this.brandName!!,
    modelId = this.modelId!!,
    modelName = this.modelName!!,
    issueId = this.issueId!!,
    issueName = this.issueName!!,
    price = this.price,
    ignorePrice = if (this.price == null) true else this.ignorePrice ?: true,
    sortOrder = this.sortOrder
)


/**
 * Throws if model is null. This mapping leaves brandName and colors to DeviceModel's defaults,
 * unlike toDeviceModel.
 */
fun OrganizationStoreDeviceModelsFragment.toUsableModel() = DeviceModel(
    id = this.model!!.id,
    brandId = this.model!!.brandId,
    name = this.model!!.name,
    type = this.model!!.type.toClientSide(),
    sortOrder = this.model!!.sortOrder,
    modelNumbers = this.model!!.modelNumbers.split(",")
)

fun DeviceIssueFragment.toUsableModel() = DeviceIssue(
    id = this.id,
    name = this.name,
    type = this.type.toClientSide()
)


fun GetDeviceInfoByCapacityIdMutation.Result.toDeviceInfo() = DeviceInfo(
    brandName = this.brandName ?: "",
    modelName = this.modelName ?: "",
    capacityName = this.capacity.toString()
)

/**
 * Throws if id, name or deviceType is null.
 */
fun BookingDeviceBrand.toUsableModel() = BookingDbDeviceBrand(
    id = this.id!!,
    name = this.name!!,
    deviceTypes = DeviceTypes.toEnumType(this.deviceType!!)
)

/**
 * Throws if brand is null.
 */
fun OrganizationRelationShipDeviceBrandModelIssuePrice.toUsableModel() = OrganizationDeviceIssuePriceModel(
    deviceTypes = this.deviceType.toClientSide(),
    brandId = this.brandId,
    brandName = this.brand!!.name,
    modelName = this.modelName,
    issue = this.issue,
    price = this.price,
    active = this.active
)

/**
 * Throws if deviceTypeName or brandId is null; brandName may stay null.
 */
fun OrganizationDeviceBrandByIssuePrice.toUsableModel() = OrganizationDeviceIssuePriceModel(
    deviceTypes = this.deviceTypeName!!.toDeviceTypes(),
    brandId = this.brandId!!,
    brandName = this.brandName
)

/**
 * Throws if deviceTypeName or brandId is null; brandName and modelName may stay null.
 */
fun OrganizationDeviceModelByIssuePrice.toUsableModel() = OrganizationDeviceIssuePriceModel(
    deviceTypes = this.deviceTypeName!!.toDeviceTypes(),
    brandId = this.brandId!!,
    brandName = this.brandName,
    modelName = this.modelName
)
