/*
 * Checks CustomerClient against rows it creates in a fresh organization and store per test. The
 * tests cover saving and updating, lookups by id, phone and e-mail, paged listing and search, and
 * the merged activity feed. The activity test seeds its rows with raw GraphQL mutations through
 * StandIn.graphql.
 */
package com.lantenix.apiclient.core

import com.lantenix.apiclient.StandIn.graphql
import com.lantenix.client.model.core.Customer
import com.lantenix.client.model.core.CustomerActivityType.TICKET
import com.lantenix.client.model.core.CustomerActivityType.TRADE_IN
import com.lantenix.client.model.core.CustomerActivityType.TRADE_IN_QUOTE
import com.lantenix.client.model.core.CustomerType.BUSINESS
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CustomerClientTest {
    private val customers = CustomerClient(Core.api)

    private suspend fun storeWithCustomers(vararg names: String): Pair<Int, List<Customer>> {
        val store = Core.store(Core.organization().id).id
        return store to names.mapIndexed { i, name -> customers.createCustomer(Customer(0, store, name, "+1", "555000$i", "${name.lowercase()}@example.com"))!! }
    }

    @Test
    fun `saves customers and their e-mails`(): Unit = runBlocking {
        val (store, list) = storeWithCustomers("Ann")
        val ann = list.single()
        assertEquals(Customer(ann.id, store, "Ann", "+1", "5550000", "ann@example.com"), ann)
        val updated = customers.updateCustomer(ann.copy(name = "Ann B", customerType = BUSINESS, taxVatNumber = "VAT1"))!!
        assertEquals(listOf("Ann B", BUSINESS, "VAT1"), listOf(updated.name, updated.customerType, updated.taxVatNumber))
        // With an existing id, createOrUpdateCustomer updates in place and returns that id. With
        // id 0, as for Bob below, it creates a new row.
        assertEquals(ann.id, customers.createOrUpdateCustomer(updated.copy(phoneNumber = "5559999")))
        assertEquals("5559999", customers.getCustomer(ann.id)!!.phoneNumber)
        val newId = customers.createOrUpdateCustomer(Customer(0, store, "Bob", "+1", "5551111", null))
        assertEquals("Bob", customers.getCustomer(newId)!!.name)
        assertTrue(customers.createOrUpdateCustomerEmail(store, ann.id, "first@example.com"))
        assertTrue(customers.createOrUpdateCustomerEmail(store, ann.id, "second@example.com"))
        // Adding an e-mail the customer already has returns false.
        assertFalse(customers.createOrUpdateCustomerEmail(store, ann.id, "first@example.com"))
        // emailCampaigns keeps the first e-mail added, while the Stripe list holds every one in
        // the order added.
        assertEquals("first@example.com", customers.getCustomer(ann.id)!!.emailCampaigns)
        assertEquals(listOf("first@example.com", "second@example.com"), customers.getCustomerStripeEmails(ann.id))
    }

    @Test
    fun `looks one customer up`(): Unit = runBlocking {
        val (store, list) = storeWithCustomers("Ann", "Bob")
        val (ann, bob) = list
        assertEquals(ann, customers.getCustomer(ann.id))
        assertEquals(bob, customers.getStoreCustomer(bob.id, store))
        // The lookup is scoped to the store: the same id under store + 1 gives null.
        assertNull(customers.getStoreCustomer(bob.id, store + 1))
        assertEquals(bob, customers.findCustomerByNumberAndEmail(store, "+1", "5550001", "bob@example.com"))
        // The phone matches Bob but the e-mail is Ann's, so nothing is found.
        assertNull(customers.findCustomerByNumberAndEmail(store, "+1", "5550001", "ann@example.com"))
        assertEquals(ann, customers.getCustomerByPhoneNumber(store, "+1", "5550000"))
        assertNull(customers.getCustomerByPhoneNumber(store, "+52", "5550000"))
        assertEquals(bob, customers.getCustomerByEmail(store, "bob@example.com"))
        assertNull(customers.getCustomer(-1))
    }

    @Test
    fun `looks many customers up`(): Unit = runBlocking {
        val (store, list) = storeWithCustomers("Ann", "Bob", "Cy")
        // The ids are asked for as Cy then Ann, yet the result comes back as Ann then Cy, in
        // creation order.
        assertEquals(listOf(list[0], list[2]), customers.findCustomersByIds(listOf(list[2].id, list[0].id)))
        // "0" matches nobody and is simply absent; it does not fail the call.
        assertEquals(listOf(list[1], list[2]), customers.getCustomerByPhoneNumbers(store, listOf("5550001", "5550002", "0")))
        assertEquals(emptyList<Customer>(), customers.getCustomerByPhoneNumbers(store + 1, listOf("5550001")))
    }

    @Test
    fun `lists and searches customers page by page`(): Unit = runBlocking {
        val (store, list) = storeWithCustomers("Anna", "Bob", "Hannah", "Cy")
        assertEquals(list, customers.getCustomers(store))
        // "ann" matches Anna and Hannah case-insensitively, so totalCount is 2. The 1, 1 arguments
        // skip Anna and return only Hannah.
        val page = customers.searchCustomers(store, "ann", 1, 1)
        assertEquals(listOf(2, listOf("Hannah")), listOf(page.totalCount, page.results.map { it.name }))
        assertEquals(listOf(0, 0), customers.searchCustomers(store, "zed", 10, 0).let { listOf(it.totalCount, it.results.size) })
        // With Anna, Bob, Hannah, Cy created in that order, newest first is Cy, Hannah, Bob, Anna.
        // A page of 2 after skipping 1 is Hannah, Bob, and the total is 4.
        val byStore = customers.findCustomersByStoreId(store, 2, 1)
        assertEquals(listOf(4, listOf("Hannah", "Bob")), listOf(byStore.totalCount, byStore.results.map { it.name }))
        val batch = customers.getCustomersBatch(list[2].email!!, 10, 0)
        assertTrue(list[2] in batch && list[0] !in batch)
    }

    @Test
    fun `lists store contacts`(): Unit = runBlocking {
        val (store, list) = storeWithCustomers("Ann")
        val contact = customers.getStoreContacts().single { it.id == list[0].id }
        assertEquals(listOf(store, "Ann", "+1", "5550000"), listOf(contact.storeId, contact.name, contact.phoneCode, contact.phoneNumber))
    }

    @Test
    fun `merges tickets, trade-ins and quotes newest first`(): Unit = runBlocking {
        val (store, list) = storeWithCustomers("Ann", "Bob")
        val (ann, bob) = list.map { it.id }
        // Builds one mutation aliased by its uuid. The input field name is the table name with a
        // lowercase first letter. The timestamp field is left out when at is null.
        fun row(table: String, field: String, uuid: String, at: String?, customer: Int = ann) =
            "$uuid: create${table}(input: {${table.replaceFirstChar { it.lowercase() }}: {uuid: \"$uuid\", storeId: $store, customerId: $customer" +
                (at?.let { ", $field: \"$it\"" } ?: "") + "}}) { clientMutationId }"
        // Ann gets t1, t2, r1, q1 and q2; q3 belongs to Bob and must not show up in Ann's feed.
        graphql("mutation { ${row("CheckinTicket", "createdOn", "t1", "2030-01-03T00:00:00Z")} ${row("CheckinTicket", "createdOn", "t2", null)} " +
            "${row("TradeinTradein", "createdAt", "r1", "2030-01-05T00:00:00Z")} ${row("TradeinQuote", "creationTime", "q1", "2030-01-01T00:00:00Z")} " +
            "${row("TradeinQuote", "creationTime", "q2", "2030-01-04T00:00:00Z")} ${row("TradeinQuote", "creationTime", "q3", "2030-01-09T00:00:00Z", bob)} }")
        // Clears t2's createdOn, and the assertions show a ticket with no date is left out of the
        // feed. Newest first gives r1 (01-05), q2 (01-04), t1 (01-03), q1 (01-01).
        graphql("mutation { updateCheckinTicket(input: {id: ${ticketId("t2", store)}, patch: {createdOn: null}}) { clientMutationId } }")
        val activity = customers.getCustomerActivity(ann)
        assertEquals(listOf("r1", "q2", "t1", "q1"), activity.map { it.id })
        assertEquals(listOf(TRADE_IN, TRADE_IN_QUOTE, TICKET, TRADE_IN_QUOTE), activity.map { it.activityType })
        assertEquals(Instant.parse("2030-01-05T00:00:00Z"), activity[0].createdOn)
    }

    /**
     * Gets the id by cutting the JSON text between "id": and the next closing brace.
     */
    private fun ticketId(uuid: String, store: Int) =
        graphql("{ checkinTickets(condition: {uuid: \"$uuid\", storeId: $store}) { nodes { id } } }").toString().substringAfter("\"id\":").substringBefore("}")
}
