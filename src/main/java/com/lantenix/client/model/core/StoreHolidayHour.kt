package com.lantenix.client.model.core

/** A store holiday: on a fixed date (month, day) or on the nth (week) week day (weekDay) of a month, closed or with its own hours. */
data class StoreHolidayHour(
    val id: Int,
    val storeId: Int,
    val name: String,
    val type: StoreHolidayTypes,
    val hoursType: StoreHolidayHoursTypes,
    val month: Int? = null,
    val day: Int? = null,
    val weekDay: String? = null,
    val week: Int? = null,
    val opensAtHour: Int? = null,
    val opensAtMinutes: Int? = null,
    val opensAtMeridian: HourMeridianTypes = HourMeridianTypes.AM,
    val closesAtHour: Int? = null,
    val closesAtMinutes: Int? = null,
    val closesAtMeridian: HourMeridianTypes = HourMeridianTypes.AM,
)
