/*
 * Exercises the geography, SMS audit log and system settings clients. The first test runs a
 * select-or-create chain from state to city and changes Mexico's currency. The second writes SMS
 * audit rows and reads them back with a raw GraphQL query. Random state codes keep reruns from
 * finding earlier rows, and the Mexico row is written back at the end.
 */
package com.lantenix.apiclient.core

import com.lantenix.apiclient.StandIn.graphql
import com.lantenix.client.model.core.NotificationResultTypes.FAILED
import com.lantenix.client.model.core.NotificationResultTypes.SENT
import com.lantenix.client.model.core.SystemSettingsTypes.MAINTENANCE_MODE
import com.lantenix.client.model.core.SystemSettingsTypes.MIN_APP_VERSION
import com.lantenix.client.model.cpr.CityDb
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GeographyAuditSettingsTest {
    private val cities = CitiesClient(Core.api)
    private val states = StatesClient(Core.api)
    private val countries = CountryClient(Core.api)

    @Test
    fun `keeps cities, states and countries`(): Unit = runBlocking {
        val code = "S${Core.uid()}"
        val state = states.selectOrCreateState(code, "State $code", "MX")
        // A second call with the same code and country returns the stored state and ignores the
        // new name.
        assertEquals(state, states.selectOrCreateState(code, "Other name", "MX"))
        assertEquals(state, states.getStateByCodeAndCountryCode(code, "MX"))
        // A code with no state in that country throws a NullPointerException instead of returning
        // null.
        assertThrows(NullPointerException::class.java) { runBlocking { states.getStateByCodeAndCountryCode(code, "US") } }
        assertTrue(state in states.getAll())

        val city = cities.selectOrCreateCity("Town", code, "State $code", "MX")
        assertEquals(city, cities.selectOrCreateCity("Town", code, "ignored", "MX"))
        // An unknown state code makes the client create the state too, here under ES.
        val other = cities.selectOrCreateCity("Village", "N$code", "New state", "ES")
        assertTrue(other.stateId != state.id && states.getStateByCodeAndCountryCode("N$code", "ES").id == other.stateId)
        val id = cities.create(CityDb(0, "Port", state.id, ""))
        // A city with stateId 0 is not stored, and create returns 0.
        assertEquals(0, cities.create(CityDb(0, "Nowhere", 0, "")))
        // getAll fills in the state's code, even though the city was created with an empty one.
        assertTrue(CityDb(id, "Port", state.id, code) in cities.getAll())
        assertEquals(id, cities.deleteById(id))
        assertTrue(cities.getAll().none { it.id == id })

        val mexico = countries.getCountriesByCode(listOf("MX", "XX")).single()
        assertEquals("MX", countries.updateCountryCurrency(mexico.copy(currencyPrefix = "MX$", currencySuffix = null)))
        // A null suffix reads back as an empty string.
        assertEquals(listOf("MX$", ""), countries.getAllCountries().single { it.code == "MX" }.let { listOf(it.currencyPrefix, it.currencySuffix) })
        // Restores Mexico's original currency fields, since the row is shared with other tests.
        countries.updateCountryCurrency(mexico)
    }

    @Test
    fun `logs SMS sends and reads system settings`(): Unit = runBlocking {
        val store = Core.store(Core.organization().id).id
        val audit = AuditLogClient(Core.api)
        val id = "sms-${Core.uid()}"
        // Writing the same id twice replaces the row, so it ends SENT with a null error. A null id
        // adds a new row, giving two SENT rows; splitting on the marker therefore yields 3 parts.
        audit.upsertAuditLogSms(id, "Your device is ready", "+15550000", store, FAILED, "timeout")
        audit.upsertAuditLogSms(id, "Your device is ready", "+15550000", store, SENT)
        audit.upsertAuditLogSms(null, "Hello", "+15550001", store, SENT)
        val logged = graphql("{ auditLogSmsNotifications(condition: {storeId: $store}, orderBy: BODY_ASC) { nodes { id type error } } }").toString()
        assertTrue(logged.contains("""{"id":"$id","type":"SENT","error":null}""") && logged.split("\"type\":\"SENT\"").size == 3, logged)

        val settings = SystemSettingsClient(Core.api)
        // The assertion fixes both the set of settings and their order.
        assertEquals(listOf(MAINTENANCE_MODE, MIN_APP_VERSION), settings.getAllSystemSettings().map { it.type })
        assertEquals(listOf("1.0.0", false), settings.getSystemSettingByType(MIN_APP_VERSION)!!.let { listOf(it.value, it.enabled) })
    }
}
