package com.lantenix.apiclient.stripe

import com.lantenix.apiclient.base.util.lanteNixData
import com.lantenix.apiclient.base.util.lanteNixExecute
import com.lantenix.client.model.payment.PaymentPlatformOriginTypes
import com.lantenix.client.model.stripe.CallbackDelivery
import com.lantenix.client.model.stripe.CheckoutSession
import com.lantenix.client.model.stripe.Invoice
import com.lantenix.client.model.stripe.PaymentMethod
import com.lantenix.client.model.stripe.StripeCallbackDeliveryStatusTypes
import com.lantenix.client.model.stripe.StripeInvoiceStatus
import com.lantenix.service.graphql.UpdateStripeInvoiceMutation
import com.lantenix.service.graphql.fragment.StripeCallbackDeliveryFragment
import com.lantenix.service.graphql.type.StripeInvoicePatch
import com.lantenix.service.graphql.type.UpdateStripeInvoiceInput
import com.apollographql.apollo.api.Optional
import kotlinx.coroutines.delay
import kotlinx.datetime.Instant

// Part of the StripeClient class. This part holds the retry helpers that re-read a
// checkout session or payment method after a duplicate-key error, the duplicate-key
// error check, the mapping of a callback delivery fragment to its client model, the
// invoice update call, and a helper that converts a value to a Long.
// Members used here and declared in other parts:
//   private val graphileClient: ApolloClient
//   suspend fun getPaymentMethodById(id: String): PaymentMethod?
//   suspend fun getCheckoutSessionById(id: String): CheckoutSession?
class StripeClient {

    // Retries the lookup with a growing delay, then makes one last attempt.
    private suspend fun getCheckoutSessionByIdAfterDuplicate(id: String): CheckoutSession? {
        // Any non-null result returns from the enclosing function at once, ending the loop early.
        repeat(3) { attempt ->
            getCheckoutSessionById(id)?.let { return it }
            // Waits 50, 100, then 150 ms after each empty read, so at most 300 ms pass before the
            // final lookup.
            delay((attempt + 1) * 50L)
        }
        // The fourth lookup runs after the last delay; null here means the row is still not
        // readable.
        return getCheckoutSessionById(id)
    }

    // Retries the lookup with a growing delay, then makes one last attempt.
    private suspend fun getPaymentMethodByIdAfterDuplicate(id: String): PaymentMethod? {
        repeat(3) { attempt ->
            getPaymentMethodById(id)?.let { return it }
            // Waits 50, 100, then 150 ms after each empty read, so at most 300 ms pass before the
            // final lookup.
            delay((attempt + 1) * 50L)
        }
        return getPaymentMethodById(id)
    }

    /**
     * Matches either the table's "_pkey" constraint name, or the generic unique-violation text
     * together with the table name.
     */
    private fun isDuplicateGraphPrimaryKeyError(error: Throwable, tableName: String): Boolean {
        // Walks the error and each of its causes, so a duplicate-key message wrapped by the client
        // library is still found.
        return generateSequence(error) { current -> current.cause }
            .mapNotNull { current -> current.message }
            .any { message ->
                message.contains("${tableName}_pkey") ||
                    message.contains("duplicate key value violates unique constraint") &&
                    message.contains(tableName)
            }
    }

    /**
     * Timestamps are re-parsed from their string form; a null timestamp stays null.
     */
    private fun StripeCallbackDeliveryFragment.toClientModel(): CallbackDelivery {
        return CallbackDelivery(
            id = id,
            platformOrigin = PaymentPlatformOriginTypes.toEnumType(platformOrigin.name),
            subscriptionId = subscriptionId,
            invoiceId = invoiceId,
            accountId = accountId,
            workspaceId = workspaceId,
            organizationId = organizationId,
            userId = userId,
            event = event,
            operationType = operationType,
            deliveryStatus = StripeCallbackDeliveryStatusTypes.valueOf(deliveryStatus.name),
            payloadSnapshot = payloadSnapshot,
            callbackUrl = callbackUrl,
            callbackRegion = callbackRegion,
            attemptCount = attemptCount,
            lastAttemptAt = lastAttemptAt?.let { Instant.parse(it.toString()) },
            lastResponseStatusCode = lastResponseStatusCode,
            lastResponseBody = lastResponseBody,
            lastErrorMessage = lastErrorMessage,
            createTime = createTime?.let { Instant.parse(it.toString()) },
            updateTime = updateTime?.let { Instant.parse(it.toString()) }
        )
    }

    suspend fun updateInvoiceById(
        id: String,
        status: StripeInvoiceStatus? = null,
        deleted: Boolean? = null
    ): Invoice {
        val response = graphileClient.mutation(
            UpdateStripeInvoiceMutation(
                input = UpdateStripeInvoiceInput(
                    patch = StripeInvoicePatch(
                        status = if (status !== null) {
                            // The server enum is matched by the client enum's toString, so both
                            // must use the same constant names or valueOf throws.
                            Optional.presentIfNotNull(
                                com.lantenix.service.graphql.type.StripeInvoiceStatus.valueOf(status.toString())
                            )
                        } else {
                            // An absent status leaves the stored status unchanged; the same holds
                            // for a null deleted flag via presentIfNotNull.
                            Optional.absent()
                        },
                        deleted = Optional.presentIfNotNull(deleted)
                    ),
                    rowId = id
                )
            )
        ).lanteNixExecute().lanteNixData()

        // Non-null assertion: a response without the updated invoice throws here instead of
        // returning a partial result.
        val invoice = response.updateStripeInvoice?.stripeInvoice!!
        val invoiceFragment = invoice.stripeInvoiceFragment
        return Invoice(
            id = invoiceFragment.id,
            customer = invoiceFragment.customerId,
            accountId = invoiceFragment.accountId,
            subscriptionId = invoiceFragment.subscriptionId,
            status = StripeInvoiceStatus.toEnumType(invoiceFragment.status.name),
            userStripeId = invoiceFragment.userId,
            createdTimestamp = Instant.parse(invoiceFragment.createTime.toString()),
            updatedTimestamp = invoiceFragment.updateTime?.let { Instant.parse(it.toString()) }
        )
    }

    /**
     * Returns null for null input and for text that is not a whole number inside the Long range.
     */
    private fun bigIntToLong(value: Any?): Long? {
        return when (value) {
            null -> null
            is Long -> value
            is Int -> value.toLong()
            is Number -> value.toLong()
            is String -> value.toLongOrNull()
            else -> value.toString().toLongOrNull()
        }
    }

}
