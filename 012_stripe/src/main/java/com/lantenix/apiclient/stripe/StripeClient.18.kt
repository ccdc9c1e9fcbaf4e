package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.Invoice
import com.lantenix.client.model.stripe.StripeInvoiceStatus
import com.lantenix.service.graphql.GetStripeInvoiceByIdQuery
import com.lantenix.service.graphql.GetStripeInvoicesByCustomerIdQuery
import com.lantenix.service.graphql.GetStripeInvoicesByStatusQuery
import com.lantenix.service.graphql.GetStripeInvoicesByUserIdQuery
import kotlinx.datetime.Instant

// This file is one part of the StripeClient class. It holds the suspending
// lookups that fetch Stripe invoices by id, customer, user or status through
// the Graphile client and map the results to Invoice models.
// Members used from other parts of the class:
//   private fun getGraphileClient(): ApolloClient
class StripeClient {
    /**
     * Get a Stripe invoice by ID
     * 
     * @param id The stripe invoice ID
     * @return The invoice if found, null otherwise
     */
    suspend fun getInvoiceById(id: String): Invoice? {
        val response = getGraphileClient().query(GetStripeInvoiceByIdQuery(id)).lanteNixExecute()
        // A null connection and an empty node list are handled alike, so a missing invoice gives
        // null instead of an exception.
        val data = response.lanteNixData().stripeInvoices?.nodes
        
        if (data.isNullOrEmpty()) {
            return null
        }
        
        // Only the first node is used; if the query returns several rows for one id, the rest are
        // dropped silently.
        val invoiceData = data[0].stripeInvoiceFragment
        
        // Instant.parse expects an ISO-8601 string, so createTime must stringify in that form; any
        // other format throws when parsing rather than yielding null.
        return Invoice(
            id = invoiceData.id,
            customerId = invoiceData.customerId,
            accountId = invoiceData.accountId,
            subscriptionId = invoiceData.subscriptionId,
            status = StripeInvoiceStatus.toEnumType(invoiceData.status.name),
            userId = invoiceData.userId,
            createTime = Instant.parse("${invoiceData.createTime}"),
            updateTime = invoiceData.updateTime?.let { Instant.parse(it.toString()) }
        )
    }
    
    /**
     * Get invoices by customer ID
     * 
     * @param customerId The customer ID
     * @return List of invoices for the customer
     */
    suspend fun getInvoicesByCustomerId(customerId: String): List<Invoice> {
        val response = getGraphileClient().query(GetStripeInvoicesByCustomerIdQuery(customerId)).lanteNixExecute()
        val data = response.lanteNixData().stripeInvoices?.nodes
        
        // A null or empty node list gives an empty list, never null, so callers can iterate
        // without checks.
        if (data.isNullOrEmpty()) {
            return emptyList()
        }
        
        // Each node is mapped in order to an Invoice; status travels back by enum name through
        // toEnumType, and updateTime stays null when the row has none.
        return data.map { node ->
            val invoiceData = node.stripeInvoiceFragment
            Invoice(
                id = invoiceData.id,
                customerId = invoiceData.customerId,
                accountId = invoiceData.accountId,
                subscriptionId = invoiceData.subscriptionId,
                status = StripeInvoiceStatus.toEnumType(invoiceData.status.name),
                userId = invoiceData.userId,
                createTime = Instant.parse("${invoiceData.createTime}"),
                updateTime = invoiceData.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }
    
    /**
     * Get invoices by user ID
     * 
     * @param userId The user ID
     * @return List of invoices for the user
     */
    suspend fun getInvoicesByUserId(userId: String): List<Invoice> {
        val response = getGraphileClient().query(GetStripeInvoicesByUserIdQuery(userId)).lanteNixExecute()
        val data = response.lanteNixData().stripeInvoices?.nodes
        
        // A user with no invoices gives an empty list, the same as an empty query result.
        if (data.isNullOrEmpty()) {
            return emptyList()
        }
        
        return data.map { node ->
            val invoiceData = node.stripeInvoiceFragment
            Invoice(
                id = invoiceData.id,
                customerId = invoiceData.customerId,
                accountId = invoiceData.accountId,
                subscriptionId = invoiceData.subscriptionId,
                status = StripeInvoiceStatus.toEnumType(invoiceData.status.name),
                userId = invoiceData.userId,
                createTime = Instant.parse("${invoiceData.createTime}"),
                updateTime = invoiceData.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }
    
    /**
     * Get invoices by status
     * 
     * @param status The invoice status
     * @return List of invoices with the given status
     */
    suspend fun getInvoicesByStatus(status: StripeInvoiceStatus): List<Invoice> {
        // Maps the client-model status to the generated GraphQL enum by constant name, so both
        // enums must keep identical names; Kotlin's valueOf throws IllegalArgumentException for
        // any name missing from the GraphQL type.
        val statusEnum = com.lantenix.service.graphql.type.StripeInvoiceStatus.valueOf(status.name)
        val response = getGraphileClient().query(GetStripeInvoicesByStatusQuery(statusEnum)).lanteNixExecute()
        val data = response.lanteNixData().stripeInvoices?.nodes
        
        // No invoices in this status gives an empty list rather than null.
        if (data.isNullOrEmpty()) {
            return emptyList()
        }
        
        // Node order from the query is kept, and every node is converted the same way as in the
        // other lookups.
        return data.map { node ->
            val invoiceData = node.stripeInvoiceFragment
            Invoice(
                id = invoiceData.id,
                customerId = invoiceData.customerId,
                accountId = invoiceData.accountId,
                subscriptionId = invoiceData.subscriptionId,
                status = StripeInvoiceStatus.toEnumType(invoiceData.status.name),
                userId = invoiceData.userId,
                createTime = Instant.parse("${invoiceData.createTime}"),
                updateTime = invoiceData.updateTime?.let { Instant.parse(it.toString()) }
            )
        }
    }

}
