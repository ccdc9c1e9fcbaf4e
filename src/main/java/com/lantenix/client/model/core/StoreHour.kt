package com.lantenix.client.model.core

/** A store's opening hours on one day of the week. */
data class StoreHour(
    val id: Int? = null,
    val storeId: Int? = null,
    val day: Int,
    val isOpen: Boolean,
    val opensAtHour: Int?,
    val opensAtMinutes: Int?,
    val opensAtMeridian: HourMeridianTypes,
    val closesAtHour: Int?,
    val closesAtMinutes: Int?,
    val closesAtMeridian: HourMeridianTypes,
)
