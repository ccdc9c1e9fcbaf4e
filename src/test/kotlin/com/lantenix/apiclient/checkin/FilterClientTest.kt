/*
 * Tests FilterClient against the StandIn server. Saved table filters are created with their data,
 * saved again onto the same row, and listed by store and feature, with archived ones kept apart. A
 * random store id keeps each run's filters apart from rows that earlier runs left behind.
 */
package com.lantenix.apiclient.checkin

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.client.model.checkin.CheckinFeatureTypes
import com.lantenix.client.model.checkin.CheckinTableFilterTypes
import com.lantenix.client.model.checkin.TableFilter
import com.lantenix.client.model.checkin.TableFilterItem
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import kotlin.random.Random

class FilterClientTest {
    private val client = FilterClient(GraphileApiClient(StandIn.urls, LanteNixAuth.Client("token")))

    @Test
    fun `saved table filters are created with their values and listed by feature`() = runBlocking {
        val storeId = Random.nextInt(1, Int.MAX_VALUE)
        val status = client.createTableFilter(
            TableFilter(0, storeId, CheckinTableFilterTypes.STATUS, CheckinFeatureTypes.CHECK_INS, data = TableFilterItem.Status(storeId, listOf("OPEN", "DONE")))
        )!!
        assertEquals(TableFilterItem.Status(storeId, listOf("OPEN", "DONE")), status.data)
        val since = Instant.parse("2026-01-01T00:00:00Z")
        val until = Instant.parse("2026-02-01T00:00:00Z")
        val date = client.createTableFilter(
            TableFilter(0, storeId, CheckinTableFilterTypes.DATE, CheckinFeatureTypes.CHECK_INS, data = TableFilterItem.Date(0, "created", since, until))
        )!!
        // Saved again, a filter keeps its row and takes the new values; only status and date
        // filters are saved with values.
        val status2 = client.createTableFilter(
            TableFilter(0, storeId, CheckinTableFilterTypes.STATUS, CheckinFeatureTypes.BUYBACK, data = TableFilterItem.Status(storeId, listOf("A")))
        )!!
        // Saving status2 again with new values keeps its row, so its id stays the same.
        val status3 = client.createTableFilter(status2.copy(data = TableFilterItem.Status(storeId, listOf("A", "B"))))!!
        assertEquals(status2.id, status3.id)
        // An archived STORE filter makes create return null, yet it is listed below among the
        // archived filters, without data.
        assertNull(client.createTableFilter(TableFilter(0, storeId, CheckinTableFilterTypes.STORE, CheckinFeatureTypes.BUYBACK, archived = true, data = TableFilterItem.Store(storeId, listOf(3)))))

        // The BUYBACK filters stay out of the CHECK_INS list, and status and date come back in the
        // order they were created.
        assertEquals(listOf(status, date), client.getCheckinTableFiltersByFeature(storeId, CheckinFeatureTypes.CHECK_INS))
        // The date data comes back carrying the saved filter's id, not the 0 passed in.
        assertEquals(TableFilterItem.Date(date.id, "created", since, until), date.data)
        // Only status3 is listed: status2 was the same row, and the archived STORE filter shows up
        // only when archived = true.
        assertEquals(listOf(status3), client.getCheckinTableFiltersByFeature(storeId, CheckinFeatureTypes.BUYBACK))
        val archived = client.getCheckinTableFiltersByFeature(storeId, CheckinFeatureTypes.BUYBACK, archived = true).single()
        assertEquals(CheckinTableFilterTypes.STORE to null, archived.type to archived.data)
    }
}
