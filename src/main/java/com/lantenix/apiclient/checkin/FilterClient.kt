/*
 * Creates and reads check-in table filters through a GraphQL client, and maps the returned
 * fragments to client-side TableFilter values. Creating a filter takes two mutations in order. The
 * first creates the filter row, and the id and storeId it returns then key a second mutation that
 * stores the status list or the date range. Reading runs one query by feature, store and archived
 * flag, and each fragment's type picks which nested fragment becomes the filter's data.
 * Status-like lists travel as one comma-joined string and are split again when read.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckinFeatureTypes
import com.lantenix.client.model.checkin.CheckinTableFilterTypes
import com.lantenix.client.model.checkin.TableFilter
import com.lantenix.client.model.checkin.TableFilterItem
import com.lantenix.client.model.checkin.toClientSide
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.service.graphql.CreateCheckinTableFilterDateMutation
import com.lantenix.service.graphql.CreateCheckinTableFilterMutation
import com.lantenix.service.graphql.CreateCheckinTableFilterStatusMutation
import com.lantenix.service.graphql.GetCheckinTableFiltersByFeatureQuery
import com.lantenix.service.graphql.fragment.CheckinTableFilterDateFragment
import com.lantenix.service.graphql.fragment.CheckinTableFilterFragment
import com.lantenix.service.graphql.fragment.CheckinTableFilterStatusFragment
import com.apollographql.apollo.ApolloClient
import kotlinx.datetime.Instant

class FilterClient(
    private val graphileApiClient: GraphileApiClient,
) {
    /**
     * Read from graphileApiClient on every access rather than held in a field.
     */
    private val graphileClient: ApolloClient
        get() = graphileApiClient.graphileClient

    private suspend fun createTableFilterRow(
        storeId: Int,
        feature: CheckinFeatureTypes,
        type: CheckinTableFilterTypes,
        archived: Boolean,
    ): TableFilter? {
        val call = graphileClient.mutation(
            CreateCheckinTableFilterMutation(feature.name, storeId, type.name, archived)
        )
        val response = call.lanteNixExecute().lanteNixData()
        // Only the first returned row is kept, and a missing or empty list gives null.
        return response.insertOrUpdateTableFilter?.checkinTableFilters?.map {
            it.checkinTableFilterFragment.toTableFilter()
        }?.firstOrNull()
    }

    private suspend fun createTableFilterStatus(
        filterId: Int,
        storeId: Int,
        statuses: List<String>
    ): TableFilterItem.Status? {
        // For example, ["open", "closed"] is sent as "open,closed". The read mappers split on the
        // same comma, so a status that contains a comma would come back as two entries.
        val statusArrayString = statuses.joinToString(",")
        val call = graphileClient.mutation(
            CreateCheckinTableFilterStatusMutation(storeId, filterId, statusArrayString)
        )
        val response = call.lanteNixExecute().lanteNixData()
        return response.insertOrUpdateTableFilterStatus?.checkinTableFilterStatuses?.map {
            it.checkinTableFilterStatusFragment.toTableFilterStatus()
        }?.firstOrNull()
    }

    private suspend fun createTableFilterDate(
        filterId: Int, storeId: Int, type: String, since: Instant, until: Instant
    ): TableFilterItem.Date? {
        val call = graphileClient.mutation(
            CreateCheckinTableFilterDateMutation(storeId, filterId, type, since, until)
        )
        val response = call.lanteNixExecute().lanteNixData()
        return response.insertOrUpdateTableFilterDate?.checkinTableFilterDates?.map {
            it.checkinTableFilterDateFragment.toTableFilterDate()
        }?.firstOrNull()
    }

    suspend fun createTableFilter(
        filter: TableFilter
    ): TableFilter? {
        // The row has to exist before the detail mutation, because that mutation needs the row's
        // id. If this returns null, no second mutation is sent.
        val filterResponse = createTableFilterRow(
            filter.storeId,
            filter.feature,
            filter.type,
            filter.archived
        ) ?: return null

        // A filter without data yields null even though the row mutation above has already run.
        val filterData = filter.data ?: return null

        // Only Status and Date data trigger a second mutation. Any other item kind returns null at
        // this point, after the row was created.
        val response = when (filterData) {
            is TableFilterItem.Status -> createTableFilterStatus(
                filterResponse.id, filterResponse.storeId, filterData.statuses
            )

            is TableFilterItem.Date -> createTableFilterDate(
                filterResponse.id,
                filterResponse.storeId,
                filterData.type,
                filterData.since,
                filterData.until
            )

            else -> return null
        }

        // The result is the server's row with its data replaced by the detail response, which is
        // null if the detail mutation returned no row.
        return filterResponse.copy(
            data = response
        )
    }

    /**
     * The query uses archived = false unless the caller passes true.
     */
    suspend fun getCheckinTableFiltersByFeature(
        storeId: Int,
        feature: CheckinFeatureTypes,
        archived: Boolean = false
    ): List<TableFilter> {
        val call = graphileClient.query(
            GetCheckinTableFiltersByFeatureQuery(
                feature.toGraphQl(),
                storeId,
                archived
            )
        )
        val response = call.lanteNixExecute().lanteNixData()
        // A missing nodes list becomes an empty list, so callers never receive null.
        return response.checkinTableFilters?.nodes?.map { it.checkinTableFilterFragment.toTableFilter() } ?: emptyList()
    }
}

private fun CheckinTableFilterFragment.toTableFilter(): TableFilter {
    val type = type.toClientSide()

    // The when is exhaustive over the filter types. STATUS, PAYMENT_STATUS, STORE and STOCK all
    // read the same nested status fragment and differ only in how its string is parsed, while DATE
    // reads the date fragment. If the nested fragment is missing, data stays null.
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

/**
 * A blank string gives an empty list rather than [""], and "a,b" gives ["a", "b"].
 */
private fun CheckinTableFilterStatusFragment.toTableFilterStatus(): TableFilterItem.Status {
    return TableFilterItem.Status(
        storeId = storeId,
        statuses = if (statuses.isNotBlank()) statuses.split(",") else listOf(),
    )
}

private fun CheckinTableFilterDateFragment.toTableFilterDate(): TableFilterItem.Date {
    return TableFilterItem.Date(
        tableFilterId = filterId,
        type = type,
        since = since,
        until = until,
    )
}

/**
 * Entries are parsed as Ints, so "3,7" gives [3, 7], and a non-numeric entry makes toInt throw
 * NumberFormatException.
 */
private fun CheckinTableFilterStatusFragment.toTableFilterStores(): TableFilterItem.Store {
    return TableFilterItem.Store(
        storeId = storeId,
        statuses = if (statuses.isNotBlank()) statuses.split(",").map { it.toInt() } else listOf(),
    )
}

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
