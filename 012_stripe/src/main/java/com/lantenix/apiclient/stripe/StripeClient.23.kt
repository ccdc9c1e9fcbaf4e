package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.StripeTerminalReaderTypes
import com.lantenix.client.model.stripe.TerminalReader
import com.lantenix.service.graphql.GetStripeTerminalReadersByLocationIdQuery
import com.lantenix.service.graphql.GetStripeTerminalReadersBySerialNumberQuery
import com.lantenix.service.graphql.fragment.StripeTerminalReaderFragment
import kotlinx.datetime.Instant

class StripeClient {

    @Suppress("DuplicatedCode")
    suspend fun getTerminalReaderByLocationId(locationId: String): List<TerminalReader> {
        val query =  GetStripeTerminalReadersByLocationIdQuery(locationId)
        val result = getGraphileClient().query(query).lanteNixExecute()
        val data = result.lanteNixData().stripeTerminalReaders?.nodes
        // A missing connection and an empty node list both yield an empty list, so callers cannot
        // tell "no readers" from an absent result.
        return if (data.isNullOrEmpty()) {
            emptyList()
        } else {
            data.map { stripeTerminalReader ->
                with (stripeTerminalReader.stripeTerminalReaderFragment) {
                    TerminalReader(
                        id = id,
                        locationId = this.locationId,
                        label = label,
                        type = StripeTerminalReaderTypes.toEnumType(deviceType.name),
                        serialNumber = serialNumber,
                        deleted = this.deleted,
                        accountId = this.accountId,
                        userId = userId,
                        createTime = Instant.parse(createTime.toString()),
                        updateTime = updateTime?.let { Instant.parse(it.toString()) }
                    )
                }
            }
        }
    }

    @Suppress("DuplicatedCode")
    suspend fun getTerminalReaderBySerialNumber(serialNumber: String): List<TerminalReader> {
        val query =  GetStripeTerminalReadersBySerialNumberQuery(serialNumber)
        val result = getGraphileClient().query(query).lanteNixExecute()

        val data = result.lanteNixData().stripeTerminalReaders?.nodes
        return if (data.isNullOrEmpty()) {
            emptyList()
        } else {
            data.map { stripeTerminalReader ->
                stripeTerminalReader.stripeTerminalReaderFragment.toTerminalReader()
            }
        }
    }
    /**
     * Shared mapping from a reader fragment to TerminalReader. Both timestamps are round-tripped
     * through their string form into kotlinx Instant, so Instant.parse throws if the scalar's text
     * is not ISO-8601; a null updateTime stays null.
     */
    private fun StripeTerminalReaderFragment.toTerminalReader() = TerminalReader(
        id = id,
        locationId = locationId,
        label = label,
        type = StripeTerminalReaderTypes.toEnumType(deviceType.name),
        serialNumber = serialNumber,
        deleted = deleted,
        accountId = accountId,
        createTime = Instant.parse(createTime.toString()),
        updateTime = updateTime?.let { Instant.parse(it.toString()) },
        userId = userId
    )

}
