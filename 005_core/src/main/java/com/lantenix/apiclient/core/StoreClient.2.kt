package com.lantenix.apiclient.core

import com.lantenix.client.model.core.HourMeridianTypes
import com.lantenix.client.model.core.Store
import com.lantenix.client.model.core.StoreHolidayHour
import com.lantenix.client.model.core.StoreHour
import com.lantenix.client.model.core.StoreNote
import com.lantenix.client.model.core.StoreNoteType
import com.lantenix.client.model.core.StorePrinterSettings
import com.lantenix.client.model.core.StoreReviewInfo
import com.lantenix.client.model.core.StoreSocialMediaUrl
import com.lantenix.client.model.core.StoreTillCount
import com.lantenix.client.model.core.toClientSide
import com.lantenix.client.model.payment.StoreCashDrawer
import com.lantenix.client.model.sites.toClientSide
import com.lantenix.service.graphql.fragment.PaymentCashDrawFragment
import com.lantenix.service.graphql.fragment.SitesSocialMediaUrlFragment
import com.lantenix.service.graphql.fragment.StoreFragment
import com.lantenix.service.graphql.fragment.StoreHolidayFragment
import com.lantenix.service.graphql.fragment.StoreHourFragment
import com.lantenix.service.graphql.fragment.StoreNoteFragment
import com.lantenix.service.graphql.fragment.StorePrinterSettingFragment
import com.lantenix.service.graphql.fragment.StoreReviewInfoFragment
import com.lantenix.service.graphql.fragment.StoreTillCountFragment

/**
 * Throws NullPointerException if the store has no linked country or that country has no zoneId;
 * both are required here, unlike in toStore below.
 */
fun StoreReviewInfoFragment.toStore() = StoreReviewInfo(
    id = id,
    organizationId = organizationId,
    externalId = externalId,
    zoneId = zoneId,
    countryZoneId = countryByCountry!!.zoneId!!,
    storeHours = storeHours.nodes.map { it.storeHourFragment.toStoreHour() },
    name = name,
    email = email,
    language = language,
    storeHolidayHours = storeHolidays.nodes.map { it.storeHolidayFragment.toStoreHolidayHour() },
)

/**
 * Maps the GraphQL store fragment to the client Store; optional text fields (address2, location,
 * externalIdFull) become empty strings so callers need no null checks, while related objects stay
 * nullable.
 */
fun StoreFragment.toStore() = Store(
    id = id,
    organizationId = organizationId,
    creationDate = creationDate,
    name = name,
    email = email,
    country = countryByCountry?.countryFragment?.toCountry(),
    phoneNumber = phoneNumber,
    address = address,
    address2 = address2 ?: "",
    zipCode = zipCode,
    city = city?.cityFragment?.toCity(),
    state = state?.stateFragment?.toState(),
    cityName = cityName,
    stateName = stateName,
    zoneId = zoneId,
    language = language,
    placeId = placeId,
    latitude = latitude,
    longitude = longitude,
    mysqlId = mysqlId,
    firebaseId = firebaseId,
    taxes = taxes,
    externalId = externalId,
    status = status.toClientSide(),
    location = location ?: "",
    externalIdFull = externalId ?: "",
    storeHours = storeHours.nodes.map { it.storeHourFragment.toStoreHour() },
    socialMediaUrls = sitesSocialMediaUrls.nodes.map { it.sitesSocialMediaUrlFragment.toSocialMediaUrl() },
    storeHolidayHours = storeHolidays.nodes.map { it.storeHolidayFragment.toStoreHolidayHour() },
    cashDrawerId = if (paymentCashDrawers.nodes.isNotEmpty()) paymentCashDrawers.nodes.first().id else null,
    printerSettings = storePrinterSetting?.storePrinterSettingFragment?.toStorePrinterSettings(),
    remainingInTill = remainingInTill,
    twilioAccountId = twilioAccountId,
    twilioAuthToken = twilioAuthToken,
    twilioServiceId = twilioServiceId,
    enabledTwilioNotifications = enabledTwilioNotifications,
    twilioAccountVerified = twilioAccountVerified,
    active = active,
    disabledAt = disabledAt,
    disabledBy = disabledBy
)

private fun SitesSocialMediaUrlFragment.toSocialMediaUrl() = StoreSocialMediaUrl(
    id = id,
    storeId = storeId,
    key = key,
    path = path,
    type = type.toClientSide()
)

/**
 * Converts a cash drawer fragment field for field; the store mapping above keeps only the first
 * drawer's id, or null when the store has none.
 */
private fun PaymentCashDrawFragment.toStoreCashDrawer() = StoreCashDrawer(
    id = id,
    active = active,
    enabled = enabled,
    name = name,
    description = description,
)

private fun StoreHourFragment.toStoreHour() = StoreHour(
    storeId = storeId,
    day = day,
    isOpen = isOpen,
    opensAtHour = opensAtHour,
    opensAtMinute = opensAtMinute,
    opensAtMeridian = opensAtMeridian.toClientSide(),
    closesAtHour = closesAtHour,
    closesAtMinute = closesAtMinute,
    closesAtMeridian = closesAtMeridian.toClientSide(),
)

/**
 * A missing meridian defaults to AM, so a holiday row with no hours still yields a complete
 * StoreHolidayHour.
 */
private fun StoreHolidayFragment.toStoreHolidayHour() = StoreHolidayHour(
    id = id,
    storeId = storeId,
    hoursType = hoursType.toClientSide(),
    opensAtHour = opensAtHour,
    opensAtMinute = opensAtMinute,
    opensAtMeridian = opensAtMeridian?.toClientSide() ?: HourMeridianTypes.AM,
    closesAtHour = closesAtHour,
    closesAtMinute = closesAtMinute,
    closesAtMeridian = closesAtMeridian?.toClientSide() ?: HourMeridianTypes.AM,
    type = type.toClientSide(),
    month = month,
    day = day,
    dayWeek = dayWeek,
    week = week,
    name = name
)

/**
 * Null policy title or text becomes an empty string; policyContentActive is passed through
 * unchanged.
 */
fun StorePrinterSettingFragment.toStorePrinterSettings() = StorePrinterSettings(
    storeId = storeId,
    policyContentActive = policyContentActive,
    policyTitle = policyTitle ?: "",
    policyText = policyText ?: ""
)

/**
 * userFullName joins first and last name with one space; with no user both userId and userFullName
 * are null.
 */
fun StoreTillCountFragment.toStoreTillCount() = StoreTillCount(
    id = id,
    storeId = storeId,
    cashDrawerId = cashDrawerId,
    expectedInTill = expectedInTill,
    countedInTill = countedInTill,
    discrepancy = discrepancy,
    deposited = deposited,
    remainingInTill = remainingInTill,
    createdOn = createdOn,
    moneyInOut = moneyInOut,
    expensesType = expensesType.toClientSide(),
    notes = notes,
    userId = user?.id,
    userFullName = if (user != null) "${user!!.firstName} ${user!!.lastName}" else null
)

/**
 * fullName drops null name parts before joining, so a user with only a first name gives "Ann", not
 * "Ann null"; with no user it is an empty string.
 */
fun StoreNoteFragment.toStoreNote() = StoreNote(
    id = id,
    note = note,
    storeId = storeId,
    lastUpdateAt = lastUpdateAt,
    lastUpdateBy = lastUpdateBy,
    email = userByLastUpdateBy?.email ?: "",
    fullName = listOfNotNull(
        userByLastUpdateBy?.firstName,
        userByLastUpdateBy?.lastName
    ).joinToString(" ").trim(),
    // Unknown note types fall back to MANUAL
    noteType = try {
        // valueOf matches the enum constant name exactly, case-sensitive; a value stored in
        // different case or a new server-side type lands in the catch.
        StoreNoteType.valueOf(noteType)
    } catch (e: Throwable) {
        // Catching Throwable means any failure here, not just an unrecognised name, yields MANUAL
        // rather than aborting the whole note mapping.
        StoreNoteType.MANUAL
    }
)
