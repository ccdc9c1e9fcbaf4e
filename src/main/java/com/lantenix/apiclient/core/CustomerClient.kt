/*
 * Sends customer queries and mutations through an Apollo GraphQL client and turns the generated
 * response fragments into Customer, TicketContact and CustomerActivity models. Each method builds
 * one operation, runs it with lanteNixExecute and takes its payload with lanteNixData. It then
 * walks the nullable fields with safe calls, falling back to null, an empty list, zero or false.
 * The Apollo client is fetched from the GraphileApiClient on each access rather than held here.
 * The extension functions at the end of the file do the fragment-to-model mapping that most
 * methods share.
 */
package com.lantenix.apiclient.core

import com.lantenix.apiclient.base.GraphileApiClient
import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.checkin.TicketContact
import com.lantenix.client.model.core.Customer
import com.lantenix.client.model.core.CustomerActivity
import com.lantenix.client.model.core.CustomerActivityType
import com.lantenix.client.model.core.QueryResponse
import com.lantenix.service.graphql.CreateOrUpdateCustomerEmailMutation
import com.lantenix.service.graphql.CreateOrUpdateCustomerMutation
import com.lantenix.service.graphql.CreateStoreCustomerMutation
import com.lantenix.service.graphql.FindCustomerByNumberAndEmailQuery
import com.lantenix.service.graphql.FindCustomersByIdsQuery
import com.lantenix.service.graphql.FindCustomersByStoreIdQuery
import com.lantenix.service.graphql.GetCustomerActivityQuery
import com.lantenix.service.graphql.GetCustomerByEmailQuery
import com.lantenix.service.graphql.GetCustomerByPhoneNumberQuery
import com.lantenix.service.graphql.GetCustomerQuery
import com.lantenix.service.graphql.GetCustomerStripeEmailsQuery
import com.lantenix.service.graphql.GetCustomersBatchQuery
import com.lantenix.service.graphql.GetCustomersByPhoneNumbersQuery
import com.lantenix.service.graphql.GetCustomersQuery
import com.lantenix.service.graphql.GetStoreContactsQuery
import com.lantenix.service.graphql.GetStoreCustomerQuery
import com.lantenix.service.graphql.SearchCustomersQuery
import com.lantenix.service.graphql.UpdateStoreCustomerMutation
import com.apollographql.apollo.ApolloClient
import com.lantenix.client.model.core.CustomerType
import com.lantenix.service.graphql.fragment.CustomerDashboardFragment
import com.lantenix.service.graphql.fragment.CustomerFragment
import com.lantenix.service.graphql.fragment.StoreContactFragment

/**
 * Holds no state of its own besides the GraphileApiClient, so calls do not depend on each other
 * and need no particular order.
 */
class CustomerClient(private val graphileApiClient: GraphileApiClient) {

    /**
     * A getter rather than a stored value, so a client that GraphileApiClient replaces later is
     * picked up on the next call.
     */
    private val graphileClient: ApolloClient
        get() = graphileApiClient.graphileClient

    /**
     * Returns the integer the mutation reports, read with !!, so a response lacking
     * insertOrUpdateCustomer or its integer throws NullPointerException instead of returning a
     * fallback. The customer's id goes in too, which lets the server decide between insert and
     * update.
     */
    suspend fun createOrUpdateCustomer(customer: Customer): Int {
        return graphileClient.mutation(
            CreateOrUpdateCustomerMutation(
                customer.id,
                customer.name,
                customer.phoneCode,
                customer.phoneNumber,
                customer.storeId,
            customer.email)
            ).lanteNixExecute().lanteNixData().insertOrUpdateCustomer?.integer!!
    }



    /**
     * Sends the customer type as its enum name string. The result is mapped back through
     * CustomerFragment.toCustomer, and it yields null if any step of the createStoreCustomer
     * payload is missing.
     */
    suspend fun createCustomer(customer: Customer) : Customer? {



        return graphileClient.mutation(
            CreateStoreCustomerMutation(
                customer.storeId,
                customer.name,
                customer.phoneCode,
                customer.phoneNumber,
                customer.email,
                customer.customerType.name,
                customer.address,
                customer.idNumber,
                customer.taxVatNumber
                )
        ).lanteNixExecute().lanteNixData().createStoreCustomer?.storeCustomer?.
            customerFragment?.toCustomer()


    }



    /**
     * Identifies the record by customer.id and does not send storeId, so the store cannot be
     * changed through this call. The returned value is the server's copy mapped back to a
     * Customer, or null if any step of the payload is absent.
     */
    suspend fun updateCustomer(customer: Customer): Customer? {



        return graphileClient.mutation(
            UpdateStoreCustomerMutation(
                customer.id,
                customer.phoneCode,
                customer.phoneNumber,
                customer.name,
                customer.email,
                customer.customerType.name,
                customer.address,
                customer.idNumber,
                customer.taxVatNumber
                )
        ).lanteNixExecute().lanteNixData().updateStoreCustomer?.storeCustomer?.
            customerFragment?.toCustomer()


    }

    /**
     * A missing storeCustomers connection or nodes list gives an empty list, so callers cannot
     * tell "no customers" from "no data".
     */
    suspend fun getCustomers(storeId: Int): List<Customer> {

        return graphileClient
            .query(GetCustomersQuery(storeId))
            .lanteNixExecute()
            .lanteNixData().storeCustomers?.nodes?.map { it.customerFragment.toCustomer() } ?: emptyList()
    }

    /**
     * Null when the store customer or its fragment is absent.
     */
    suspend fun getCustomer(id: Int): Customer? {
        return graphileClient.query(GetCustomerQuery(id))
            .lanteNixExecute()
            .lanteNixData().storeCustomer?.customerFragment?.toCustomer()
    }

    /**
     * Email is nullable and is passed to the query as is. If several customers match, only the
     * first node the server returns is used.
     */
    suspend fun findCustomerByNumberAndEmail(
        storeId: Int,
        phoneCode: String,
        phoneNumber: String,
        email: String?
    ): Customer? {
        return graphileClient.query(FindCustomerByNumberAndEmailQuery(
            storeId,
            phoneNumber,
            phoneCode,
            email
        ))
            .lanteNixExecute()
            .lanteNixData().storeCustomers?.nodes?.firstOrNull()?.customerFragment?.toCustomer()
    }

    /**
     * An empty ids list is still sent as a query, and the order of the result follows the server's
     * nodes, not the order of ids.
     */
    suspend fun findCustomersByIds(ids: List<Int>): List<Customer> {
        return graphileClient.query(FindCustomersByIdsQuery(ids))
            .lanteNixExecute()
            .lanteNixData().storeCustomers?.nodes?.map { it.customerFragment.toCustomer() }
            ?: emptyList()
    }

    /**
     * Pages by limit and offset. The result pairs the page of customers with the server's
     * totalCount, so the list size can be smaller than total.
     */
    suspend fun searchCustomers(
        storeId: Int,
        query: String,
        limit: Int,
        offset: Int
    ): QueryResponse<Customer> {
        val customers = graphileClient.query(SearchCustomersQuery(limit, offset, storeId, query))
            .lanteNixExecute()
            .lanteNixData().searchCustomers
        // For example, totalCount 42 with limit 10 and offset 40 yields at most 2 customers and a
        // total of 42. A missing connection yields 0 and an empty list.
        val total = customers?.totalCount ?: 0
        return QueryResponse(
            customers?.nodes?.map { it.customerFragment.toCustomer() } ?: emptyList(),
            total
        )
    }

    /**
     * Uses the dashboard fragment, not CustomerFragment, so the mapping goes through
     * CustomerDashboardFragment.toCustomer. Paging and the total work as in searchCustomers.
     */
    suspend fun findCustomersByStoreId(
        storeId: Int,
        limit: Int,
        offset: Int
    ): QueryResponse<Customer> {
        val customers =
            graphileClient.query(FindCustomersByStoreIdQuery(storeId, limit, offset))
                .lanteNixExecute()
                .lanteNixData().storeCustomers
        val total = customers?.totalCount ?: 0
        return QueryResponse(
            customers?.nodes?.map { it.customerDashboardFragment.toCustomer() } ?: emptyList(),
            total
        )
    }

    /**
     * Takes no store argument, so which contacts come back is left entirely to the query. Each
     * node is mapped to a TicketContact carrying only id, store, name and phone fields.
     */
    suspend fun getStoreContacts(): List<TicketContact> {
        return graphileClient.query(GetStoreContactsQuery())
            .lanteNixExecute()
            .lanteNixData().storeContacts?.nodes?.map { it.storeContactFragment.toTicketContact() } ?: emptyList()
    }

    /**
     * Returns just the page without a total count, unlike searchCustomers.
     */
    suspend fun getCustomersBatch(search: String, limit: Int, offset: Int): List<Customer> {
        return graphileClient.query(GetCustomersBatchQuery(search, limit, offset))
            .lanteNixExecute()
            .lanteNixData().searchCustomersBatch?.nodes?.map { it.customerFragment.toCustomer() } ?: emptyList()
    }

    /**
     * Matches by both id and storeId and keeps the first node, giving null when the customer does
     * not belong to that store.
     */
    suspend fun getStoreCustomer(id: Int, storeId: Int): Customer? {
        return graphileClient.query(GetStoreCustomerQuery(id, storeId))
            .lanteNixExecute()
            .lanteNixData().storeCustomers?.nodes?.firstOrNull()?.customerFragment?.toCustomer()
    }

    /**
     * False covers both a false answer from the server and a missing payload.
     */
    suspend fun createOrUpdateCustomerEmail (
        storeId: Int,
        customerId: Int,
        email: String
    ): Boolean {
        return graphileClient.mutation(CreateOrUpdateCustomerEmailMutation(storeId, customerId, email))
            .lanteNixExecute()
            .lanteNixData().insertOrUpdateCustomerEmail?.boolean ?: false
    }

    /**
     * Returns every customer node the query returns, one list across all the given numbers. It
     * does not group them per number.
     */
    suspend fun getCustomerByPhoneNumbers(
        storeId: Int,
        phoneNumbers: List<String>
    ): List<Customer> {
        return graphileClient.query(GetCustomersByPhoneNumbersQuery(storeId, phoneNumbers))
            .lanteNixExecute()
            .lanteNixData().storeCustomers?.nodes?.map { it.customerFragment.toCustomer() } ?: emptyList()
    }

    /**
     * When the number matches several customers, only the first node is kept.
     */
    suspend fun getCustomerByPhoneNumber(
        storeId: Int,
        phoneCode: String,
        phoneNumber: String
    ): Customer? {
        return graphileClient.query(GetCustomerByPhoneNumberQuery(storeId, phoneCode, phoneNumber))
            .lanteNixExecute()
            .lanteNixData().storeCustomers?.nodes?.firstOrNull()?.customerFragment?.toCustomer()
    }

    /**
     * Returns only the email strings of the customer's stored email records, in the server's
     * order.
     */
    suspend fun getCustomerStripeEmails(
        customerId: Int
    ): List<String> {
        return graphileClient.query(GetCustomerStripeEmailsQuery(customerId))
            .lanteNixExecute()
            .lanteNixData().storeCustomersEmails?.nodes?.map { it.email } ?: emptyList()
    }

    /**
     * Gives null when nothing matches, and the first node when several customers share the email.
     */
    suspend fun getCustomerByEmail(
        storeId: Int,
        email: String
    ): Customer? {
        return graphileClient.query(GetCustomerByEmailQuery(storeId, email))
            .lanteNixExecute()
            .lanteNixData().storeCustomers?.nodes?.firstOrNull()?.customerFragment?.toCustomer()
    }

    suspend fun getCustomerActivity(customerId: Int): List<CustomerActivity> {
        val result = graphileClient.query(GetCustomerActivityQuery(customerId))
            .lanteNixExecute()
            .lanteNixData()

        // Gathers tickets, trade-ins and trade-in quotes into one list and then sorts it newest
        // first by createdOn. The sort is stable, so entries with equal times keep the order they
        // were added in: tickets, then trade-ins, then quotes.
        return buildList {
            // Tickets without a creation time are skipped
            result.checkinTickets?.nodes?.forEach { activity ->
                activity.createdOn?.let {
                    add(
                        CustomerActivity(
                            activityType = CustomerActivityType.TICKET,
                            id = activity.uuid,
                            createdOn = it
                        )
                    )
                }
            }

            // Unlike tickets, trade-ins are added without a null check on createdAt.
            result.tradeinTradeins?.nodes?.forEach { activity ->
                add(
                    CustomerActivity(
                        activityType = CustomerActivityType.TRADE_IN,
                        id = activity.uuid,
                        createdOn = activity.createdAt
                    )
                )
            }

            // Quotes take their time from creationTime, so the three sources feed one createdOn
            // field from three differently named fields.
            result.tradeinQuotes?.nodes?.forEach { activity ->
                add(
                    CustomerActivity(
                        activityType = CustomerActivityType.TRADE_IN_QUOTE,
                        id = activity.uuid,
                        createdOn = activity.creationTime
                    )
                )
            }
        }.sortedByDescending { it.createdOn }
    }
}

/**
 * CustomerType.valueOf throws IllegalArgumentException if the server's customerType string is not
 * an exact enum constant name. emailCampaigns takes the first linked email record, or null when
 * there is none.
 */
internal fun CustomerFragment.toCustomer(): Customer {
    return Customer(
        id = this.id,
        storeId = this.storeId,
        name = this.name,
        phoneCode = this.phoneCode,
        phoneNumber = this.phoneNumber,
        email = this.email,
        emailCampaigns = this.storeCustomersEmailsByCustomerId.nodes.firstOrNull()?.email,
        customerType = CustomerType.valueOf(this.customerType),
        address = this.address,
        idNumber = this.idNumber,
        taxVatNumber = this.taxVatNumber
    )
}

/**
 * Copies only the contact's identity and phone fields. TicketContact gets nothing about email or
 * customer type.
 */
internal fun StoreContactFragment.toTicketContact(): TicketContact {
    return TicketContact(
        id = this.id,
        storeId = this.storeId,
        name = this.name,
        phoneCode = this.phoneCode,
        phoneNumber = this.phoneNumber,
    )
}

/**
 * Produces the same Customer fields from the dashboard fragment as CustomerFragment.toCustomer
 * does. A change to one mapping usually has to be made in both.
 */
internal fun CustomerDashboardFragment.toCustomer(): Customer {
    return Customer(
        id = this.id,
        storeId = this.storeId,
        name = this.name,
        phoneCode = this.phoneCode,
        phoneNumber = this.phoneNumber,
        email = this.email,
        emailCampaigns = this.storeCustomersEmailsByCustomerId.nodes.firstOrNull()?.email,
        customerType = CustomerType.valueOf(this.customerType),
        address = this.address,
        idNumber = this.idNumber,
        taxVatNumber = this.taxVatNumber
    )
}
