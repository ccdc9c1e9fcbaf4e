package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.CheckinFeatureTypes
import com.lantenix.client.model.checkin.CheckinTableFilterTypes
import com.lantenix.client.model.checkin.TableFilter
import com.lantenix.client.model.checkin.TableFilterItem
import com.lantenix.client.model.checkin.toGraphQl
import com.lantenix.service.graphql.CreateCheckinTableFilterDateMutation
import com.lantenix.service.graphql.CreateCheckinTableFilterMutation
import com.lantenix.service.graphql.CreateCheckinTableFilterStatusMutation
import com.lantenix.service.graphql.GetCheckinTableFiltersByFeatureQuery
import com.apollographql.apollo.ApolloClient
import kotlinx.datetime.Instant

/**
 * Creates and reads check-in table filters through the Graphile client.
 */
class FilterClient(
    private val graphileApiClient: GraphileApiClient,
) {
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
        // Only the first returned filter is used; an empty or missing list gives null.
        return response.insertOrUpdateTableFilter?.checkinTableFilters?.map {
            it.checkinTableFilterFragment.toTableFilter()
        }?.firstOrNull()
    }

    private suspend fun createTableFilterStatus(
        filterId: Int,
        storeId: Int,
        statuses: List<String>
    ): TableFilterItem.Status? {
        // Statuses go to the mutation as one comma-joined string, so a status containing a comma
        // cannot be told apart from two statuses; an empty list sends an empty string.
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
        // The row is created first because its returned id and storeId key the status or date
        // details below.
        val filterResponse = createTableFilterRow(
            filter.storeId,
            filter.feature,
            filter.type,
            filter.archived
        ) ?: return null

        // The row has already been written by this point; returning null on missing data leaves
        // that row in place on the server.
        val filterData = filter.data ?: return null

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

        // A failed detail call yields null here, so the row is still returned with null data
        // rather than the whole result being null.
        return filterResponse.copy(
            data = response
        )
    }

    suspend fun getCheckinTableFiltersByFeature(
        storeId: Int,
        feature: CheckinFeatureTypes,
        archived: Boolean = false
    ): List<TableFilter> {
        // Unlike the create mutation, which sends the feature's enum name, this query converts the
        // feature with toGraphQl.
        val call = graphileClient.query(
            GetCheckinTableFiltersByFeatureQuery(
                feature.toGraphQl(),
                storeId,
                archived
            )
        )
        val response = call.lanteNixExecute().lanteNixData()
        // A missing filter connection is treated as no filters rather than an error.
        return response.checkinTableFilters?.nodes?.map { it.checkinTableFilterFragment.toTableFilter() } ?: emptyList()
    }
}
