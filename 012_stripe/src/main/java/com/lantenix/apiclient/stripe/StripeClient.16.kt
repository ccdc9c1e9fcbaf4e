package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.stripe.Customer
import com.lantenix.client.model.stripe.Invoice
import com.lantenix.client.model.stripe.StripeInvoiceStatus
import com.lantenix.service.graphql.CreateStripeInvoiceMutation
import com.lantenix.service.graphql.type.CreateStripeInvoiceInput
import com.lantenix.service.graphql.type.StripeInvoiceInput
import com.lantenix.service.graphql.type.StripeInvoiceStatus as GraphStripeInvoiceStatus
import com.apollographql.apollo.api.Optional
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.datetime.Instant

class StripeClient {

    suspend fun createInvoice(
        id: String,
        accountId: String,
        customerId: String,
        status: StripeInvoiceStatus,
        subscriptionId: String?,
        userId: String?,
        referenceId: String? = null
    ): Invoice? {
        // An invoice that already exists is returned without a mutation, so repeated calls with
        // the same id create at most one row.
        getInvoiceById(id)?.let { return it }

        return try {
            getGraphileClient().mutation(
                CreateStripeInvoiceMutation(
                    CreateStripeInvoiceInput(
                        stripeInvoice = StripeInvoiceInput(
                            id = id,
                            customerId = customerId,
                            status = GraphStripeInvoiceStatus.valueOf(status.toString()),
                            subscriptionId = Optional.presentIfNotNull(subscriptionId),
                            userId = Optional.presentIfNotNull(userId),
                            accountId = accountId,
                            referenceId = Optional.presentIfNotNull(referenceId)
                        )
                    )
                )
            ).lanteNixExecute()
                .lanteNixData()
                .createStripeInvoice?.stripeInvoice?.stripeInvoiceFragment
                ?.let {
                    Invoice(
                        it.id,
                        it.customerId,
                        it.accountId,
                        it.subscriptionId,
                        StripeInvoiceStatus.toEnumType(it.status.name),
                        it.userId,
                        Instant.parse(it.createTime.toString())
                    )
                } ?: getInvoiceByIdAfterDuplicate(id) ?: throw IllegalStateException("Failed to create Stripe invoice $id")
        } catch (error: Throwable) {
            // Cancellation must propagate untouched; otherwise a cancelled coroutine would be
            // treated as a failed insert and could go on to retry lookups.
            if (error is CancellationException) throw error
            // Only a primary-key clash on stripe_invoices means another caller inserted the same
            // id; every other failure is rethrown as-is.
            if (!isDuplicateGraphPrimaryKeyError(error, "stripe_invoices")) throw error
            getInvoiceByIdAfterDuplicate(id) ?: throw error
        }
    }

    // Looks the invoice up a few times with growing delays before a last attempt.
    private suspend fun getInvoiceByIdAfterDuplicate(id: String): Invoice? {
        // Returns null only if all four lookups miss; callers decide whether that is an error.
        repeat(3) { attempt ->
            getInvoiceById(id)?.let { return it }
            // Waits 50, 100 and 150 ms after the three misses, about 300 ms in all before the
            // final attempt, giving four lookups.
            delay((attempt + 1) * 50L)
        }
        return getInvoiceById(id)
    }

    // Looks the customer up a few times with growing delays before a last attempt.
    private suspend fun getCustomerByIdAfterDuplicate(id: String): Customer? {
        repeat(3) { attempt ->
            getCustomerById(id)?.let { return it }
            delay((attempt + 1) * 50L)
        }
        return getCustomerById(id)
    }

}
