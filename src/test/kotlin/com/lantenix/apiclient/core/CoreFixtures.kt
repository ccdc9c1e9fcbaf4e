/*
 * Shared fixtures for the core tests: one GraphileApiClient, the organization, store and user
 * clients built on it, and suspend helpers that write fresh rows. Random suffixes from uid() keep
 * names, ids and e-mails from colliding between tests and runs.
 */
package com.lantenix.apiclient.core

import com.lantenix.apiclient.StandIn
import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.LanteNixAuth
import com.lantenix.client.model.core.Store
import com.lantenix.client.model.core.User
import java.util.UUID
import kotlin.random.Random

/** Stand-in rows for the core tests; the stand-in runs a request as the user its token names. */
internal object Core {
    fun api(token: String = "core-tests") = GraphileApiClient(StandIn.urls, LanteNixAuth.Client(token))
    val api = api()
    val organizations = OrganizationClient(api)
    val stores = StoreClient(api)
    val users = UserClient(api)
    fun uid() = UUID.randomUUID().toString().take(8)
    /**
     * nextInt's upper bound is exclusive, so ids fall in 1,000,000 to Int.MAX_VALUE - 1.
     */
    fun mysqlId() = Random.nextInt(1_000_000, Int.MAX_VALUE)

    suspend fun us() = CountryClient(api).getCountriesByCode(listOf("US")).single()
    suspend fun organization() = organizations.createOrganization("Org ${uid()}")
    /**
     * Passes id 0 to the store client and fetches the US country again on each call.
     */
    suspend fun store(organizationId: Int, name: String = "Store ${uid()}") =
        organizations.createStore(Store(0, organizationId, name, country = us(), zoneId = "America/Chicago"))
    /**
     * The phone number is a random ten-digit number. The user is written before it is returned.
     */
    suspend fun user(id: String = "user-${uid()}", firstName: String = "Ann") =
        User(id, "$id@example.com", firstName, "Lee", "+1", Random.nextLong(1_000_000_000, 9_999_999_999).toString())
            .also { users.createOrUpdateUser(it) }
}
