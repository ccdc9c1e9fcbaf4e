/*
 * Builds a store's analytics snapshot for a time window by running four GraphQL queries one after
 * another, each awaited before the next starts, and combining their results into a
 * TicketsAnalytics. Tickets, archived tickets and check-ins are mapped node by node. Devices are
 * grouped by type into per-type counts, shares and model names. Any exception at any step abandons
 * the whole result and yields null.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.DeviceAnalytic
import com.lantenix.client.model.checkin.TicketsAnalytics
import com.lantenix.client.model.device.DeviceTypes
import com.lantenix.service.graphql.SearchArchivedTicketsAnalyticsQuery
import com.lantenix.service.graphql.SearchCheckinsAnalyticsQuery
import com.lantenix.service.graphql.SearchDevicesAnalyticsQuery
import com.lantenix.service.graphql.SearchTicketsAnalyticsQuery
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.Instant

class TicketClient {

    // Gathers ticket, archived ticket, check-in and device analytics for a store over a time range;
    // returns null if any request fails.
    suspend fun getTicketsAnalytics(storeId: Int, since: Instant, until: Instant): TicketsAnalytics? {
        return try {
            coroutineScope {
                // Fetch tickets
                val ticketsSnapShot = graphileClient.query(
                    SearchTicketsAnalyticsQuery(storeId, since, until)
                ).lanteNixExecute()
                // A missing connection or missing node list becomes an empty list, so a store with
                // no tickets still gets a result.
                val tickets =
                    (ticketsSnapShot.lanteNixData().searchTicketsAnalytics?.nodes)?.map { it.toTicketAnalytic() }
                        ?: emptyList()

                // Fetch archived tickets
                val archivedTicketsSnapShot = graphileClient.query(
                    SearchArchivedTicketsAnalyticsQuery(storeId, since, until)
                ).lanteNixExecute()
                val archivedTickets =
                    (archivedTicketsSnapShot.lanteNixData().searchArchivedTicketsAnalytics?.nodes)?.map { it.toTicketAnalytic() }
                        ?: emptyList()

                // Fetch check-ins
                val checkIns = (graphileClient.query(
                    SearchCheckinsAnalyticsQuery(storeId, since, until)
                ).lanteNixExecute()
                    .lanteNixData().searchCheckinsAnalytics?.nodes)?.map { it.toCheckinAnalytic() }
                    ?: emptyList()

                // Fetch devices
                val devices = (graphileClient.query(
                    SearchDevicesAnalyticsQuery(storeId, since, until)
                ).lanteNixExecute()
                    .lanteNixData().searchDevicesAnalytics?.nodes)
                    ?: emptyList()
                // A device with no type is grouped under whatever DeviceTypes.toEnumType returns
                // for an empty string.
                val groupedDevices = devices.groupBy {
                    DeviceTypes.toEnumType(
                        it.deviceType ?: ""
                    )
                }
                // Iterating all enum entries, not the groups, gives every type an entry, with a
                // zero count when no device has it.
                val deviceAnalytics = DeviceTypes.entries.map { deviceType ->
                    val devicesOfType = groupedDevices[deviceType] ?: emptyList()
                    // For example, 3 devices of a type out of 12 in total gives 25.0.
                    val percentage = devicesOfType.size.toDouble() / devices.size * 100
                    // Missing and blank model names are dropped, so this list can be shorter than
                    // the count.
                    val modelNames = devicesOfType.map { it.modelName ?: "" }.filter { it.isNotBlank() };
                    DeviceAnalytic(modelNames, deviceType, devicesOfType.size, percentage)
                }
                TicketsAnalytics(
                    tickets, archivedTickets, checkIns, deviceAnalytics
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
