package com.lantenix.apiclient.checkin

import com.lantenix.client.model.checkin.CheckinTableFilterTypes
import com.lantenix.client.model.checkin.TableFilter
import com.lantenix.client.model.checkin.TableFilterItem
import com.lantenix.client.model.checkin.toClientSide
import com.lantenix.service.graphql.fragment.CheckinTableFilterDateFragment
import com.lantenix.service.graphql.fragment.CheckinTableFilterFragment
import com.lantenix.service.graphql.fragment.CheckinTableFilterStatusFragment

/**
 * The when over the client-side type is exhaustive, so adding a CheckinTableFilterTypes value
 * forces a branch here. STATUS, PAYMENT_STATUS, STORE and STOCK all read the same status fragment
 * and differ only in how they interpret its comma-separated text. A missing nested fragment leaves
 * data null rather than failing.
 */
private fun CheckinTableFilterFragment.toTableFilter(): TableFilter {
    val type = type.toClientSide()

    val tableFilterItem = when (type) {
        CheckinTableFilterTypes.STATUS -> {
            checkinTableFilterStatusByFilterId?.checkinTableFilterStatusFragment?.toTableFilterStatus()
        }

        CheckinTableFilterTypes.DATE -> {
            checkinTableFilterDateByFilterId?.checkinTableFilterDateFragment?.toTableFilterDate()
        }

        CheckinTableFilterTypes.PAYMENT_STATUS -> {
            checkinTableFilterStatusByFilterId?.checkinTableFilterStatusFragment?.toTableFilterPaymentStatus()
        }

        CheckinTableFilterTypes.STORE -> {
            checkinTableFilterStatusByFilterId?.checkinTableFilterStatusFragment?.toTableFilterStores()
        }

        CheckinTableFilterTypes.STOCK -> {
            checkinTableFilterStatusByFilterId?.checkinTableFilterStatusFragment?.toTableFilterStock()
        }
    }
    return TableFilter(
        id = id,
        storeId = storeId,
        type = this.type.toClientSide(),
        feature = feature.toClientSide(),
        archived = archived,
        data = tableFilterItem
    )
}

private fun CheckinTableFilterStatusFragment.toTableFilterStatus(): TableFilterItem.Status {
    return TableFilterItem.Status(
        storeId = storeId,
        statuses = if (statuses.isNotBlank()) statuses.split(",") else listOf(),
    )
}

/**
 * The fragment's storeId is passed as tableFilterId.
 */
private fun CheckinTableFilterDateFragment.toTableFilterDate(): TableFilterItem.Date {
    return TableFilterItem.Date(
        tableFilterId = storeId,
        type = type,
        since = since,
        until = until,
    )
}

/**
 * Each comma-separated entry is parsed with toInt, so "3,7" gives [3, 7]; any non-numeric or
 * padded entry such as "3, 7" throws NumberFormatException.
 */
private fun CheckinTableFilterStatusFragment.toTableFilterStores(): TableFilterItem.Store {
    return TableFilterItem.Store(
        storeId = storeId,
        statuses = if (statuses.isNotBlank()) statuses.split(",").map { it.toInt() } else listOf(),
    )
}

/**
 * Blank statuses map to an empty list, because splitting "" on commas would yield one empty entry.
 * Entries are kept as text, e.g. "a,b" gives ["a", "b"].
 */
private fun CheckinTableFilterStatusFragment.toTableFilterStock(): TableFilterItem.Stock {
    return TableFilterItem.Stock(
        storeId = storeId,
        statuses = if (statuses.isNotBlank()) statuses.split(",") else listOf(),
    )
}

private fun CheckinTableFilterStatusFragment.toTableFilterPaymentStatus(): TableFilterItem.PaymentStatus {
    return TableFilterItem.PaymentStatus(
        storeId = storeId,
        statuses = if (statuses.isNotBlank()) statuses.split(",") else listOf(),
    )
}
